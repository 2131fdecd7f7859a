/*
 * Netty upstream decoder that rebuilds reply objects from inbound frames. The first byte selects
 * the unserializer for stored or retrieved replies, which reads the remaining bytes through a
 * stream over the same buffer. Unknown prefixes and frames the unserializer rejects are both
 * dropped with a warning: the buffered bytes are consumed and null is returned, so no message goes
 * upstream.
 */
package org.gallelia.miladex.networking.serialization;

import java.io.InputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.jboss.netty.handler.codec.replay.VoidEnum;
import org.gallelia.miladex.networking.messages.responses.BlockRetrievedResponse;
import org.gallelia.miladex.networking.messages.responses.BlockStoredResponse;
import org.gallelia.miladex.serialization.Unserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseDecoder extends ReplayingDecoder<VoidEnum>{
    private final static Logger log = LoggerFactory.getLogger(ResponseDecoder.class);

    /**
     * Values 2 and 3 differ from the request prefixes 0 and 1, and ResponseEncoder writes these
     * same constants.
     */
    public final static int BLOCK_STORED_PREFIX = 0x2;
    public final static int BLOCK_RETRIEVED_PREFIX = 0x3;

    private final Unserializer<BlockStoredResponse, InputStream> m_bsrUnserializer;
    private final Unserializer<BlockRetrievedResponse, InputStream> m_brrUnserializer;

    public ResponseDecoder(
            Unserializer<BlockStoredResponse, InputStream> bsrUnserialzer,
            Unserializer<BlockRetrievedResponse, InputStream> brrUnserializer){
        m_bsrUnserializer = bsrUnserialzer;
        m_brrUnserializer = brrUnserializer;
    }
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel cnl, ChannelBuffer cb, VoidEnum ve) throws Exception{
        // Read before the try block so the type is available to the failure log in the catch.
        int type = cb.readByte();

        try{
            switch(type){
                case BLOCK_STORED_PREFIX:
                    return m_bsrUnserializer.unserialize(new ChannelBufferInputStream(cb));
                case BLOCK_RETRIEVED_PREFIX:
                    return m_brrUnserializer.unserialize(new ChannelBufferInputStream(cb));
                default:
                    log.warn("Frame with unrecognized type '{}' discarded", type);
                    cb.skipBytes(actualReadableBytes());
                    return null;
            }
        }catch(Unserializer.UnserializeFailedException ex){
            log.warn("Unable to unserialize fame with type '{}' discarded", type);
            log.warn("Unserialization failed", ex);
            cb.skipBytes(actualReadableBytes());
            return null;
        }
    }
}

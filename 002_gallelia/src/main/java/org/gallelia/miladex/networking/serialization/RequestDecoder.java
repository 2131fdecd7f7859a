/*
 * Netty upstream decoder that turns inbound bytes into request objects. Each frame starts with a
 * one-byte type prefix taken from RequestEncoder's constants, and the prefix picks which injected
 * unserializer reads the rest of the frame through a stream. As a ReplayingDecoder, a decode that
 * runs out of bytes is rolled back and retried when more data arrives.
 */
package org.gallelia.miladex.networking.serialization;

import java.io.DataInputStream;
import java.io.InputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.jboss.netty.handler.codec.replay.VoidEnum;
import org.gallelia.miladex.networking.messages.requests.RetrieveBlockRequest;
import org.gallelia.miladex.networking.messages.requests.StoreBlockRequest;
import org.gallelia.miladex.serialization.Unserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestDecoder extends ReplayingDecoder<VoidEnum>{
    private static final Logger log = LoggerFactory.getLogger(RequestDecoder.class);


    /**
     * Both unserializers read from the stream positioned just after the prefix byte, that is, at
     * the frame id the encoder writes next.
     */
    private final Unserializer<RetrieveBlockRequest, InputStream> m_rbrUnserializer;
    private final Unserializer<StoreBlockRequest, InputStream> m_sbrUnserializer;

    public RequestDecoder(
            Unserializer<RetrieveBlockRequest, InputStream> rbrUnserializer,
            Unserializer<StoreBlockRequest, InputStream> sbrUnserializer){
        m_rbrUnserializer = rbrUnserializer;
        m_sbrUnserializer = sbrUnserializer;
    }
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel cnl, ChannelBuffer cb, VoidEnum ve) throws Exception{
        // Wraps the same buffer, so reads through the stream also advance cb's reader index.
        DataInputStream dis = new DataInputStream(new ChannelBufferInputStream(cb));

        // Read as a signed byte; both known prefixes, 0 and 1, are non-negative and compare
        // directly.
        int typeId = cb.readByte();

        switch(typeId){
            case RequestEncoder.RETRIEVE_BLOCK_PREFIX:
                return m_rbrUnserializer.unserialize(dis);
            case RequestEncoder.STORE_BLOCK_PREFIX:
                return m_sbrUnserializer.unserialize(dis);
            default:
                // drop the frame and return null (no message is passed upstream)
                log.warn("Unrecognized frame of type '{}'", typeId);
                // Consumes every currently readable byte before returning null, so the unknown
                // bytes are not fed to decode again.
                cb.skipBytes(actualReadableBytes());
                return null;
        }
    }
}

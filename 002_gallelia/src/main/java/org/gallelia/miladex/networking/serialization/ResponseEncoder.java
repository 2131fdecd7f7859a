/*
 * Netty downstream handler that serializes outgoing replies using ResponseDecoder's prefix
 * constants. A visitor fills a dynamic buffer with the prefix byte, the frame id byte and the
 * block identifier bytes, and for a retrieved block also an int length and the block's bytes. The
 * buffer is then written once with the event's future. Only stored and retrieved replies have an
 * encoding.
 */
package org.gallelia.miladex.networking.serialization;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.gallelia.miladex.networking.messages.responses.BlockRetrievedResponse;
import org.gallelia.miladex.networking.messages.responses.BlockStoredResponse;
import org.gallelia.miladex.networking.messages.responses.DefaultResponseVisitor;
import org.gallelia.miladex.networking.messages.responses.Response;

public class ResponseEncoder extends SimpleChannelHandler{
    @Override
    public void writeRequested(final ChannelHandlerContext ctx, final MessageEvent event) {
        Response response = (Response) event.getMessage();
        
        final ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
        
        // Reply types not overridden here reach DefaultResponseVisitor, which throws
        // UnsupportedOperationException, so the write below never happens for them.
        response.accept(new DefaultResponseVisitor<Void>(){
            @Override
            public Void visit(BlockRetrievedResponse brr){
                buf.writeByte(ResponseDecoder.BLOCK_RETRIEVED_PREFIX);
                buf.writeByte(brr.getFrameId());
                buf.writeBytes(brr.blockIdentifier.toBytes());
                // Length comes first so the decoder knows how many block bytes follow; for
                // example, 512 and then 512 bytes.
                buf.writeInt(brr.block.toBytes().length);
                buf.writeBytes(brr.block.toBytes());
                
                return null;
            }
            
            @Override
            public Void visit(BlockStoredResponse bsr){
                buf.writeByte(ResponseDecoder.BLOCK_STORED_PREFIX);
                buf.writeByte(bsr.getFrameId());
                buf.writeBytes(bsr.blockIdentifier.toBytes());
                
                return null;
            }
        });
        
        // Passing the event's future lets the original writer learn when the frame has been sent.
        Channels.write(ctx, event.getFuture(), buf);
    }
}

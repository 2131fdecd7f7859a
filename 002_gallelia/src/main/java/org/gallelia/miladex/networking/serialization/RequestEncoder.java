/*
 * Netty downstream handler that serializes outgoing requests into frames and forwards them down
 * the pipeline. A visitor chooses the layout for each request type: a prefix byte, a frame id byte
 * and the block identifier bytes, and for a store request an int length followed by the block's
 * bytes. RequestDecoder switches on the same prefix constants.
 */
package org.gallelia.miladex.networking.serialization;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.gallelia.miladex.networking.messages.requests.DefaultRequestVisitor;
import org.gallelia.miladex.networking.messages.requests.Request;
import org.gallelia.miladex.networking.messages.requests.RetrieveBlockRequest;
import org.gallelia.miladex.networking.messages.requests.StoreBlockRequest;

public class RequestEncoder extends SimpleChannelHandler{

    /**
     * Type prefixes written as the first byte of each frame; they must stay distinct and fit in
     * one byte.
     */
    public static final int RETRIEVE_BLOCK_PREFIX = 0;
    public static final int STORE_BLOCK_PREFIX = 1;
    
    @Override
    public void writeRequested(final ChannelHandlerContext ctx, final MessageEvent event) {
        // Every outgoing message on this pipeline must be a Request; anything else fails this
        // cast.
        Request request = (Request) event.getMessage();
        
        final ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
        
        // write the request depending on its type
        request.accept(new DefaultRequestVisitor<Void>(){
            @Override
            public Void visit(RetrieveBlockRequest rbr){
                buf.writeByte(RETRIEVE_BLOCK_PREFIX);
                buf.writeByte(rbr.getFrameId());
                buf.writeBytes(rbr.blockIdentifier.toBytes());

                // The write is issued inside each visit with the event's own future, so the
                // caller's future tracks this frame.
                Channels.write(ctx, event.getFuture(), buf);
                
                return null;
            }

            @Override
            public Void visit(StoreBlockRequest sbr){
                buf.writeByte(STORE_BLOCK_PREFIX);
                buf.writeByte(sbr.getFrameId());
                buf.writeBytes(sbr.blockIdentifier.toBytes());

                byte[] data = sbr.block.toBytes();
                // The length prefix tells the receiver how many data bytes follow; for example, a
                // 4096-byte block writes the int 4096 and then 4096 bytes.
                buf.writeInt(data.length);
                buf.writeBytes(data);

                Channels.write(ctx, event.getFuture(), buf);
                
                return null;
            }
        });
    }
}

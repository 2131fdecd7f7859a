/*
 * Acts as the last handler in each server pipeline: it receives Request objects that are already
 * decoded and dispatches them through a visitor that reads from or writes to the shared block map,
 * replying on the same channel. A retrieve that finds the block replies with it, while a miss is
 * only logged and the client gets no reply. A store replaces any existing entry under the same
 * identifier and is acknowledged. Because all connections share the map, safe concurrent access
 * depends on the map passed in.
 */
package org.gallelia.miladex.networking;

import java.net.SocketAddress;
import java.util.Map;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.messages.requests.DefaultRequestVisitor;
import org.gallelia.miladex.networking.messages.requests.Request;
import org.gallelia.miladex.networking.messages.requests.RetrieveBlockRequest;
import org.gallelia.miladex.networking.messages.requests.StoreBlockRequest;
import org.gallelia.miladex.networking.messages.responses.BlockRetrievedResponse;
import org.gallelia.miladex.networking.messages.responses.BlockStoredResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSimpleChannelHandler extends SimpleChannelHandler
{
    private static final Logger log = LoggerFactory.getLogger(ServerSimpleChannelHandler.class);    
    /**
     * The same instance is shared by every connection's handler, and this class does no locking of
     * its own.
     */
    private final Map<UniqueBlockIdentifier, RawBlock> m_dataStore;

    public ServerSimpleChannelHandler(final Map<UniqueBlockIdentifier, RawBlock> dataStore)
    {
        m_dataStore = dataStore;
    }
    
    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e)
    {
        // The cast relies on RequestDecoder running earlier in the pipeline; any other message
        // type fails here with ClassCastException.
        Request r = (Request)e.getMessage();
        
        // DefaultRequestVisitor throws for any request type not overridden here, so a new request
        // type needs its own visit method in this visitor.
        r.accept(new DefaultRequestVisitor<Void>()
        {
            @Override
            public Void visit(RetrieveBlockRequest rbr)
            {
                SocketAddress remoteAddress = ctx.getChannel().getRemoteAddress();

                log.info("Got addressed read for {} from {}", rbr.blockIdentifier, remoteAddress);
            
                RawBlock block = m_dataStore.get(rbr.blockIdentifier);     
            
                if (block != null)
                {
                    log.info("Sending block retrived for block {} to {}", rbr.blockIdentifier, remoteAddress);
                    // The request's frame id is echoed back so the client can match this response
                    // to its request.
                    Channels.write(ctx, e.getFuture(), new BlockRetrievedResponse(block, rbr.blockIdentifier, rbr.getFrameId()));
                }
                else
                {
                    // This path sends no error response, so the requester never gets a reply for
                    // this frame id.
                    log.warn("Request for unrecognized block {} dropped from {}", rbr.blockIdentifier, remoteAddress);
                }
                
                return null;
            }
            
            @Override
            public Void visit(StoreBlockRequest sbr)
            {
                log.info("Got addressed write for {} from {}", sbr.blockIdentifier, ctx.getChannel().getRemoteAddress());

                // store our block
                m_dataStore.put(sbr.blockIdentifier, sbr.block);
                
                // The acknowledgement carries the identifier and the frame id but not the block.
                Channels.write(ctx, e.getFuture(), new BlockStoredResponse(sbr.blockIdentifier, sbr.getFrameId()));
                return null;
            }
        });
    }
    
    @Override
    public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e)
    {
        log.debug("Channel opened to {}", e.getChannel().getRemoteAddress());
        // Adds each accepted connection to the static group so that
        // ServerConnectionManager.shutdown closes it.
        ServerConnectionManager.allChannels.add(e.getChannel());
    }
    
    @Override
    public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e)
    {
        // No removal from allChannels is needed, because DefaultChannelGroup drops a channel once
        // it closes.
        log.debug("Channel closed to {}", e.getChannel().getRemoteAddress());
    }
}

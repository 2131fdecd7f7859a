package org.gallelia.miladex.networking;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.gallelia.miladex.networking.messages.responses.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last handler in the client pipeline. It routes each decoded response to the continuation
 * registered under its frame ID.
 */
public class ClientSimpleChannelHandler extends SimpleChannelHandler{
    
    private static final Logger log = LoggerFactory.getLogger(ClientSimpleChannelHandler.class);
    
    public ClientSimpleChannelHandler() {
        super();
    }
    
    @Override
    public void messageReceived(ChannelHandlerContext ctx,
            MessageEvent e) {
        Response r = (Response) e.getMessage();
        ClientConnectionManager.ChannelState cs = ClientConnectionManager.CHANNEL_STATE.get(ctx.getChannel());
        // A response whose frame ID has no registered continuation is ignored.
        ClientConnectionManager.ResponseHandler handler = cs.pendingHandlers.get(r.getFrameId());
        if (handler != null) {
            // The handler is removed before it runs, so a continuation runs at most once per frame
            // ID. The frame ID then goes back to the queue for the next request.
            cs.pendingHandlers.remove(r.getFrameId()).handleResponse(r);
            cs.pendingRequestQueue.releaseId(r.getFrameId());
        }
    }
    
    @Override
    public void channelOpen(ChannelHandlerContext ctx,
            ChannelStateEvent e) {
        log.debug("Connection opened to {}",
                  e.getChannel().getRemoteAddress());
        // Registered so that ClientConnectionManager.shutdown can close it.
        ClientConnectionManager.allChannels.add(e.getChannel());
    }
}

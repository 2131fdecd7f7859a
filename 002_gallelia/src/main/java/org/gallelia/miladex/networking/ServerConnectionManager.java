/*
 * Starts a Netty server as soon as it is constructed. Each accepted connection gets its own
 * pipeline, which decodes incoming bytes into retrieve or store requests, encodes responses, and
 * passes requests to a handler backed by the block map given here. The listening channel joins the
 * static allChannels group, and ServerSimpleChannelHandler adds each accepted channel to the same
 * group. shutdown closes that group and only then releases the NIO thread pools. Because the group
 * is static, shutting down one instance also closes channels that other instances opened.
 */
package org.gallelia.miladex.networking;

import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.serialization.RequestDecoder;
import org.gallelia.miladex.networking.serialization.ResponseEncoder;
import org.gallelia.miladex.serialization.HashUnserializer;
import org.gallelia.miladex.serialization.RetrieveBlockRequestUnserializer;
import org.gallelia.miladex.serialization.StoreBlockRequestUnserializer;
import org.gallelia.miladex.serialization.StringUnserializer;
import org.gallelia.miladex.serialization.UniqueBlockIdentifierUnserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnectionManager
{
    public static final Logger log = LoggerFactory.getLogger(ServerConnectionManager.class);
    /**
     * Static so that ServerSimpleChannelHandler can add accepted child channels to it and shutdown
     * can close them along with the listener.
     */
    public static final ChannelGroup allChannels = new DefaultChannelGroup("server");

    /**
     * The first pool runs the boss threads that accept connections and the second runs the worker
     * I/O threads; shutdown releases both.
     */
    private final ChannelFactory factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        
    public ServerConnectionManager(final Map<UniqueBlockIdentifier, RawBlock> dataStore, SocketAddress bindAddr) throws UnknownHostException
    {
        ServerBootstrap bootstrap = new ServerBootstrap(factory);
        
        // Built once and shared by both request unserializers in every pipeline.
        final UniqueBlockIdentifierUnserializer uniUnserializer = new UniqueBlockIdentifierUnserializer(new HashUnserializer(new StringUnserializer()));
        
        bootstrap.setPipelineFactory(
                new ChannelPipelineFactory() {
                // Called once per accepted connection, so each connection gets a new decoder,
                // encoder and handler, while all handlers share one dataStore.
                public ChannelPipeline getPipeline() throws Exception {                    
                    return Channels.pipeline(new ChannelHandler[]{
                        new RequestDecoder(new RetrieveBlockRequestUnserializer(uniUnserializer), new StoreBlockRequestUnserializer(uniUnserializer)),
                        new ResponseEncoder(),
                        new ServerSimpleChannelHandler(dataStore)});
                }
            });

        // Putting the listening channel in the group lets shutdown stop the server from accepting
        // new connections.
        Channel c = bootstrap.bind(bindAddr);
        allChannels.add(c);
    }

    public void shutdown()
    {
        log.info("Shutdown requested.");
        
        ChannelGroupFuture cgf = allChannels.close();
        // Waits until every channel has closed before the executors are released, so the closing
        // work still has threads to run on.
        cgf.awaitUninterruptibly();
        factory.releaseExternalResources();
        
        log.info("Shutdown complete.");
    }    
}

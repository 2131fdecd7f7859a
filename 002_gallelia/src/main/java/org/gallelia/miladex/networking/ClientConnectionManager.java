/*
 * Sends block retrieve and store requests to peers over Netty client connections, keeping one
 * ChannelState per remote address in a concurrent table. resolveAndSendRequest either opens the
 * connection for an address or waits on the existing state's connected future. It then hands the
 * request to that connection's FrameIDRequestQueue, which gives it one of 256 frame IDs and writes
 * it. ClientSimpleChannelHandler finds the state through CHANNEL_STATE and runs the continuation
 * registered under the response's frame ID. retrieveBlock and storeBlock turn those continuations
 * into SettableFuture results, and shutdown closes every channel in the static group and releases
 * the factory's resources.
 */
package org.gallelia.miladex.networking;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelLocal;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.internal.requests.addressed.AddressedRequestHandler;
import org.gallelia.miladex.networking.messages.requests.BlockRequest;
import org.gallelia.miladex.networking.messages.requests.RetrieveBlockRequest;
import org.gallelia.miladex.networking.messages.requests.StoreBlockRequest;
import org.gallelia.miladex.networking.messages.responses.BlockNotStoredResponse;
import org.gallelia.miladex.networking.messages.responses.BlockRetrievedResponse;
import org.gallelia.miladex.networking.messages.responses.BlockStoredResponse;
import org.gallelia.miladex.networking.messages.responses.ConnectionFailedResponse;
import org.gallelia.miladex.networking.messages.responses.DefaultResponseVisitor;
import org.gallelia.miladex.networking.messages.responses.Response;
import org.gallelia.miladex.networking.serialization.RequestEncoder;
import org.gallelia.miladex.networking.serialization.ResponseDecoder;
import org.gallelia.miladex.serialization.BlockRetrievedResponseUnserializer;
import org.gallelia.miladex.serialization.BlockStoredResponseUnserializer;
import org.gallelia.miladex.serialization.HashUnserializer;
import org.gallelia.miladex.serialization.StringUnserializer;
import org.gallelia.miladex.serialization.UniqueBlockIdentifierUnserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConnectionManager implements AddressedRequestHandler<InetSocketAddress> {
    
    private static final Logger log = LoggerFactory.getLogger(ClientConnectionManager.class);
    
    public static class ChannelState {

        /**
         * Continuations for requests written on this connection, keyed by the request's frame ID;
         * the inbound handler removes and runs the entry whose key matches a response's frame ID.
         */
        final ConcurrentHashMap<Byte, ResponseHandler> pendingHandlers = new ConcurrentHashMap<Byte, ResponseHandler>();
        
        /**
         * Assigned by the caller that opens the connection, before the connect listener is added,
         * so the listener and any request waiting on connected always find it set.
         */
        FrameIDRequestQueue pendingRequestQueue = null;

        /**
         * Completes when the connection is open, or fails when it could not be opened. Requests
         * that find the state in the table wait on it.
         */
        final SettableFuture<Void> connected = SettableFuture.create();
    }
    
    interface ResponseHandler {
        
        void handleResponse(Response r);
    }
    
    /**
     * Binds each channel to its ChannelState, so the inbound handler, which sees only the channel,
     * can reach the pending continuations and the frame ID queue.
     */
    public static final ChannelLocal<ChannelState> CHANNEL_STATE = new ChannelLocal<ChannelState>();
    
    /**
     * Static, so it is shared by every instance: ClientSimpleChannelHandler adds each channel as
     * it opens, and shutdown on any instance closes all of them.
     */
    public static final ChannelGroup allChannels = new DefaultChannelGroup("client");
    
    private final ChannelFactory m_factory;
    private final ClientBootstrap m_bootstrap;
    /**
     * Holds at most one state per address; an entry is removed when its connect or a write on its
     * channel fails, so the next request for that address connects again.
     */
    private final ConcurrentHashMap<InetSocketAddress, ChannelState> m_channelStateTable;
    /**
     * Cleared by shutdown. Once it is false, requests fail without being sent.
     */
    private boolean m_readyToIssueConnections = false;
    
    /**
     * Creates a client using NIO sockets and the standard request/response pipeline.
     * @return the new client
     */
    public static ClientConnectionManager createStandardClient() {
        
        // One identifier unserializer serves both response unserializers in the pipeline.
        UniqueBlockIdentifierUnserializer ubiu = new UniqueBlockIdentifierUnserializer(
                new HashUnserializer(new StringUnserializer()));
        
        // NioClientSocketChannelFactory takes a boss executor and a worker executor, here two
        // unbounded cached thread pools.
        return new ClientConnectionManager(
            new NioClientSocketChannelFactory(
                    Executors.newCachedThreadPool(),
                    Executors.newCachedThreadPool()),
                    
            new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    // Netty passes outbound writes through the handlers from last to first, so
                    // requests reach RequestEncoder; inbound data goes first to last, through
                    // ResponseDecoder and then to ClientSimpleChannelHandler.
                    return Channels.pipeline(
                            // order:
                            // 0: encoder
                            // 1: decoder
                            // 2: simple handler
                            new RequestEncoder(),
                            new ResponseDecoder(
                                    new BlockStoredResponseUnserializer(ubiu),
                                    new BlockRetrievedResponseUnserializer(ubiu)),
                            new ClientSimpleChannelHandler()
                            );
                }
            });
    }

    public ClientConnectionManager(
            ChannelFactory channelFactory,
            ChannelPipelineFactory pipelineFactory) {
        
        m_channelStateTable = new ConcurrentHashMap<InetSocketAddress, ChannelState>();
        
        // Configure the client.
        m_factory = channelFactory;
        m_bootstrap = new ClientBootstrap(m_factory);
        m_bootstrap.setPipelineFactory(pipelineFactory);
        // Set only after the bootstrap is configured.
        m_readyToIssueConnections = true;
    }
    
    /**
     * Sends the request to the given address, opening a connection first if none
     * exists yet for it. The continuation receives the matching response.
     */
    private void resolveAndSendRequest(final InetSocketAddress address, final BlockRequest r, final ResponseHandler continuation) {
        Preconditions.checkNotNull(address);
        Preconditions.checkNotNull(r);
        Preconditions.checkNotNull(continuation);
        
        // After shutdown the request is not sent; the continuation gets a ConnectionFailedResponse.
        if (!m_readyToIssueConnections) {
            continuation.handleResponse(new ConnectionFailedResponse());
            return;
        }
        
        log.debug("Got request to deliver {} to {}",
                  r,
                  address);
        // putIfAbsent lets exactly one of several concurrent callers for the same address install
        // its fresh state; that caller opens the connection and the others fall through to wait on
        // the winner's connected future.
        ChannelState newState = new ChannelState();
        ChannelState prevState = 
                m_channelStateTable.putIfAbsent(address,
                                                newState);

        final ChannelState actualState = prevState != null
                ? prevState
                : newState;
        
        if (actualState == newState) {
            log.trace("Attempting to open connection to {}",
                      address);
            // connect returns at once; the channel exists before it is connected, so its state can
            // be attached before any response can arrive.
            final ChannelFuture cf = m_bootstrap.connect(address);
            Channel c = cf.getChannel();
            CHANNEL_STATE.set(c,
                              actualState);
            
            // Called by the frame ID queue once a request holds a frame ID, either at once on
            // offer or later when a response frees an ID.
            final class FrameIdAssignedHandler implements FrameIDRequestQueue.FrameIDAssignedHandler {
                @Override
                public void onFrameIdAssigned(final FrameIDRequestQueue.RequestWithContinuation assignedRequest) {
                    log.trace("Writing request {}",
                              assignedRequest.request);
                    // The continuation is registered before the write, so a response arriving
                    // right after the write still finds it.
                    actualState.pendingHandlers.putIfAbsent(assignedRequest.request.getFrameId(),
                                                            assignedRequest.continuation);
                    cf.getChannel().write(assignedRequest.request).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture wf) throws Exception {
                            // A write to a closed channel is answered as a failed connection, and
                            // the state leaves the table so that the next request connects again.
                            if (!wf.isSuccess()) {
                                m_channelStateTable.remove(address, actualState);
                                ResponseHandler handler = actualState.pendingHandlers.remove(assignedRequest.request.getFrameId());
                                if (handler != null) {
                                    handler.handleResponse(new ConnectionFailedResponse());
                                }
                            }
                        }
                    });
                }  
            }
            
            // Each connection gets its own pool, so frame IDs only need to be unique per channel:
            // with 256 requests outstanding, a 257th waits in the queue until a response releases
            // an ID.
            actualState.pendingRequestQueue = new FrameIDRequestQueue(
                    new FrameIDPool(),
                    new FrameIdAssignedHandler());
            
            cf.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture cf) throws Exception {
                    // The first request is queued only after the connection succeeds. On failure
                    // it is never sent and is answered with a ConnectionFailedResponse, as are the
                    // requests waiting on the connection, and the state leaves the table so that
                    // the next request connects again.
                    if (cf.isDone()
                        && cf.isSuccess()) {
                        log.debug("Connection opened to {}",
                                  cf.getChannel().getRemoteAddress());
                        // The opening request is offered before connected completes, so it gets a
                        // frame ID ahead of any request that was waiting on the connection.
                        actualState.pendingRequestQueue.offer(r, continuation);
                        actualState.connected.set(null);
                    } else {
                        m_channelStateTable.remove(address, actualState);
                        // Failing the future answers every request that found this state through
                        // onFailure; the state was removed first, so later requests start a new
                        // connection instead of joining this failed one.
                        actualState.connected.setException(new RuntimeException("Unable to connect to peer"));
                        log.warn("Unable to connect to {}",
                                  cf.getChannel().getRemoteAddress());
                        if (cf.getCause() != null) {
                            log.warn("Connection failed", cf.getCause());
                        }
                        continuation.handleResponse(new ConnectionFailedResponse());
                    }
                }
            });
        } else {
            log.trace("Writing request {}",
                      r);
            // Requests for a known address skip the connect step, and go to the frame ID queue
            // once the connection is open.
            Futures.addCallback(actualState.connected, new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    actualState.pendingRequestQueue.offer(r, continuation);
                }

                @Override
                public void onFailure(Throwable t) {
                    continuation.handleResponse(new ConnectionFailedResponse());
                }
            });
        }
    }

    /**
     * Retrieves the relevant block from the peer at the given address.
     * @param address the address to retrieve from
     * @param blockId the block on that host to be read
     * @return a future to be updated with the block
     */
    @Override
    public ListenableFuture<RawBlock> retrieveBlock(final InetSocketAddress address, final UniqueBlockIdentifier blockId) {
        Preconditions.checkNotNull(address);
        Preconditions.checkNotNull(blockId);
        
        log.debug("Retrieving {} from {}",
                  blockId,
                  address);
        
        final SettableFuture<RawBlock> resultFuture = SettableFuture.create();
        
        resolveAndSendRequest (
                address,
                new RetrieveBlockRequest(blockId, null),
                new ResponseHandler() {
                    @Override
                    public void handleResponse(Response r) {
                        r.accept(new DefaultResponseVisitor<Void>() {
                            @Override
                            public Void visit(ConnectionFailedResponse connectionRefusedResponse) {
                                resultFuture.setException(new RuntimeException("Unable to connect to peer"));
                                return null;
                            }
                            
                            @Override
                            public Void visit(BlockRetrievedResponse brr) {
                                log.info("Block {} retrieved from {}",
                                        blockId,
                                        address);
                                resultFuture.set(brr.block);
                                return null;
                            }
                        });
                    }
                });
        return resultFuture;
    }

    /**
     * Stores the relevant block on the peer at the given address.
     * @param address the address to store to
     * @param blockId the block on that host to write to
     * @param b the block to write
     */
    @Override
    public ListenableFuture<Void> storeBlock(final InetSocketAddress address, final UniqueBlockIdentifier blockId, final RawBlock b) {
        Preconditions.checkNotNull(address);
        Preconditions.checkNotNull(blockId);
        Preconditions.checkNotNull(b);
        final SettableFuture<Void> storeResult = SettableFuture.create();
        log.debug("Storing block {} on {}",
                  blockId,
                  address);
        
        resolveAndSendRequest (
                address,
                new StoreBlockRequest(b, 
                        blockId, null),
                new ResponseHandler() {
                    @Override
                    public void handleResponse(
                            Response r) {
                        r.accept(new DefaultResponseVisitor<Void>() {
                            @Override
                            public Void visit(ConnectionFailedResponse connectionRefusedResponse) {
                                storeResult.setException(new RuntimeException("Unable to connect to peer"));
                                return null;
                            }
                            
                            @Override
                            public Void visit(BlockStoredResponse bsr) {
                                log.info("Block {} stored on {}",
                                        blockId,
                                        address);
                                storeResult.set(null);
                                return null;
                            }
                            
                            @Override 
                            public Void visit(BlockNotStoredResponse bnsr) {
                                log.warn("Block {} NOT stored on {}",
                                        blockId,
                                        address);
                                storeResult.setException(new RuntimeException("Block not stored."));
                                return null;
                            }
                        });
                    }
            });
        return storeResult;
    }
        
    /**
     * Requests made after this see the flag cleared and fail at once; the call blocks until every
     * channel in the shared group has closed, then releases the factory's executors.
     */
    public void shutdown() {
        log.info("Shut down requested.");
        m_readyToIssueConnections = false;
        allChannels.close().awaitUninterruptibly();
        m_factory.releaseExternalResources();
        log.info("Shut down complete.");
    }
}

/*
 * Lets callers address blocks by peer identifier instead of socket address. Each call hashes the
 * peer identifier with SHA-1 and looks up the addresses stored under that key in a distributed
 * hash table. It picks one address from the result and forwards the call to a wrapped handler that
 * works on socket addresses. The lookup and the forwarded request are chained asynchronously, so
 * the returned future settles only after both, or fails when no address is found.
 */
package org.gallelia.miladex.networking;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetSocketAddress;
import java.util.Map;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.internal.requests.addressed.AddressedRequestHandler;
import org.gallelia.util.async.OptionalFutures;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves unique peer IDs into network addresses before forwarding requests
 * to an address-based request handler.
 */
public class PeerAddressResolver implements AddressedRequestHandler<UniquePeerIdentifier> {

    private static final Logger logger = LoggerFactory.getLogger(PeerAddressResolver.class);
    /**
     * Takes SerializableInetSocketAddress values directly, so that type must be an
     * InetSocketAddress subtype.
     */
    private final AddressedRequestHandler<InetSocketAddress> m_requestHandler;
    /**
     * Keyed by the SHA-1 hash of a peer identifier's bytes; each entry holds a map of hashes to
     * addresses for that peer.
     */
    private final IDHT<SerializableInetSocketAddress> m_deviceAddressTable;
    
    public PeerAddressResolver(
            AddressedRequestHandler<InetSocketAddress> requestHandler,
            IDHT<SerializableInetSocketAddress> deviceAddressTable) {
        
        this.m_requestHandler = requestHandler;
        this.m_deviceAddressTable = deviceAddressTable;
    }

    @Override
    public ListenableFuture<RawBlock> retrieveBlock(
            final UniquePeerIdentifier peerId,
            final UniqueBlockIdentifier blockId) {
        
        logger.info("Entering retrieveBlock: {}, {}", peerId, blockId);
        // The lookup key must match the one used when addresses were published: SHA-1 over
        // peerId.toBytes().
        ListenableFuture<Optional<Map<Hash, SerializableInetSocketAddress>>> allAddresses =
                m_deviceAddressTable.get(Hash.compute(Hash.Algorithm.SHA1, peerId.toBytes()));

        ListenableFuture<Optional<SerializableInetSocketAddress>> firstAddress = transformToFirstAddress(allAddresses);

        // The AsyncFunction returns the wrapped handler's own future, so a connection or retrieval
        // failure there reaches the caller without an extra wrapper.
        return Futures.transform(firstAddress, new AsyncFunction<Optional<SerializableInetSocketAddress>, RawBlock>() {
            @Override
            public ListenableFuture<RawBlock> apply(Optional<SerializableInetSocketAddress> resultAddress) throws Exception {
                if (resultAddress.isPresent()) {
                    logger.info("Address {} retrieved for peer {}", resultAddress.get(), peerId);
                    return m_requestHandler.retrieveBlock(resultAddress.get(), blockId);
                } else {
                    logger.error("No addresses available for peer {}", peerId);
                    // An absent address becomes a failed future, not a null or an exception thrown
                    // to the caller.
                    return Futures.<RawBlock>immediateFailedFuture(
                            new RuntimeException("No SocketAddress available for the requested peer."));
                }
            }
        });
    }

    @Override
    public ListenableFuture<Void> storeBlock(
            final UniquePeerIdentifier peerId,
            final UniqueBlockIdentifier blockId,
            final RawBlock b) {

        logger.info("Entering storeBlock: {}, {}", peerId, blockId);

        ListenableFuture<Optional<Map<Hash, SerializableInetSocketAddress>>> allAddresses =
                m_deviceAddressTable.get(Hash.compute(Hash.Algorithm.SHA1, peerId.toBytes()));

        ListenableFuture<Optional<SerializableInetSocketAddress>> firstAddress = transformToFirstAddress(allAddresses);

        return Futures.transform(firstAddress, new AsyncFunction<Optional<SerializableInetSocketAddress>, Void>() {
            @Override
            public ListenableFuture<Void> apply(Optional<SerializableInetSocketAddress> resultAddress) throws Exception {
                if (resultAddress.isPresent()) {
                    logger.info("Address {} retrieved for peer {}", resultAddress.get(), peerId);
                    // The store goes only to the one selected address, not to every address listed
                    // for the peer.
                    return m_requestHandler.storeBlock(resultAddress.get(), blockId, b);
                } else {
                    logger.error("No addresses available for peer {}", peerId);
                    return Futures.<Void>immediateFailedFuture(
                            new RuntimeException("No peer socket addresses available for " + peerId.deviceId + "."));
                }
            }
        });
    }

    /**
     * Shared by both request methods; it reduces the lookup result to a single optional address.
     */
    private ListenableFuture<Optional<SerializableInetSocketAddress>> transformToFirstAddress(
            ListenableFuture<Optional<Map<Hash, SerializableInetSocketAddress>>> allAddresses) {

        return OptionalFutures.transformIfPresent(allAddresses, new Function<Map<Hash, SerializableInetSocketAddress>, SerializableInetSocketAddress>() {
            @Override
            public SerializableInetSocketAddress apply(Map<Hash, SerializableInetSocketAddress> f) {
                logger.trace("Retrieved following addresses: {}", f);
                // Which address is chosen depends on the returned map's iteration order, not on
                // any ranking of the addresses.
                return f.values().iterator().next(); // use first address on list
            }
        });
    }

}

/*
 * Builds an AssumedUptimeReplicaSetManager over a fixed list of three peers and a store handler
 * that only records where blocks go, then checks which peers receive a copy and which new peers
 * the delta reports.
 */
package org.gallelia.miladex.replication;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.internal.requests.addressed.AddressedRequestHandler;
import org.gallelia.miladex.networking.Peer;
import org.gallelia.miladex.networking.UniquePeerIdentifier;
import org.junit.Test;

public class AssumedUptimeReplicaSetManagerTest {

    /**
     * With an assumed uptime of 0.5, a peer already holding the block plus one new replica reach
     * 0.75; the holder gets no second copy.
     */
    @Test
    public void currentReplicasCountAndGetNoCopy() throws Exception {
        // Fingerprints come from the port numbers, so the three peers differ.
        Peer holder = peer(7001), other = peer(7002), third = peer(7003);
        final List<UniquePeerIdentifier> stored = new ArrayList<UniquePeerIdentifier>();
        // The recorder remembers each store target and answers at once; retrieve throws, so a read
        // by the manager fails the test.
        AddressedRequestHandler<UniquePeerIdentifier> recorder = new AddressedRequestHandler<UniquePeerIdentifier>() {
            @Override
            public ListenableFuture<RawBlock> retrieveBlock(UniquePeerIdentifier a, UniqueBlockIdentifier id) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ListenableFuture<Void> storeBlock(UniquePeerIdentifier a, UniqueBlockIdentifier id, RawBlock b) {
                stored.add(a);
                return Futures.immediateFuture(null);
            }
        };
        UUID id = UUID.randomUUID();
        // Factory arguments: peer source, store handler and an assumed uptime of 0.5. Build
        // arguments: target 0.75, the peers already holding the block, its identifier and its
        // bytes. The target matches 1 − 0.5 × 0.5, the chance that two peers each up half the time
        // are not both down.
        IReplicaSetManager manager = new AssumedUptimeReplicaSetManager.AssumedUptimeReplicaSetManagerFactory(
                new ImmutablePeerSource(ImmutableList.of(holder, other, third)), recorder, 0.5)
                .build(0.75, ImmutableSet.of(holder), new UniqueBlockIdentifier(id, id, 1,
                        Hash.compute(Hash.Algorithm.SHA1, "block")), new RawBlock(new byte[] {1}));

        IReplicaSetManager.ReplicaSetDelta delta = manager.manageReplicas().get();

        // Exactly one store, to "other": one new replica meets the target and the holder gets no
        // copy.
        assertEquals(ImmutableList.of(identifier(other)), stored);
        assertEquals(ImmutableSet.of(identifier(other)), delta.getNewPeers());
    }

    /**
     * Each peer also carries an uptime of 0.5 and a random device id.
     */
    private static Peer peer(int port) {
        return new Peer(Hash.compute(Hash.Algorithm.SHA1, Integer.toString(port)), UUID.randomUUID(),
                new InetSocketAddress("127.0.0.1", port), 0.5);
    }

    private static UniquePeerIdentifier identifier(Peer peer) {
        return new UniquePeerIdentifier(peer.peerFingerprint, peer.deviceId);
    }
}

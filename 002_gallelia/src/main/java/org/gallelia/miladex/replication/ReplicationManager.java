/*
 * Stores and retrieves blocks by replicating them on peers and recording in a DHT where the
 * replicas live, keyed by the SHA-1 hash of the block identifier's bytes. A store looks up the
 * allocation entry, has a replica set manager from the factory place replicas, then writes one DHT
 * entry per new peer. A retrieval reads that entry and asks every listed peer for the block. Both
 * paths are chains of futures, so no call blocks, and each step starts only after the one before
 * it completes.
 */
package org.gallelia.miladex.replication;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.internal.requests.addressed.AddressedRequestHandler;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;
import org.gallelia.miladex.networking.Peer;
import org.gallelia.miladex.networking.UniquePeerIdentifier;
import org.gallelia.util.async.ReflectorFutures;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationManager implements DirectRequestHandler<UniqueBlockIdentifier, RawBlock> {

  private static final Logger log = LoggerFactory.getLogger(ReplicationManager.class);

  /**
   * For each block key it holds an inner map from peer fingerprint to peer identifier, one entry
   * per replica holder.
   */
  private final IDHT<UniquePeerIdentifier> m_blockAllocationTable;
  private final IReplicaSetManager.IReplicaSetManagerFactory m_irsmFactory;
  private final AddressedRequestHandler<UniquePeerIdentifier> m_requestHandler;
  /**
   * Target probability, in [0,1], that at least one replica holder is up; it is passed to the
   * factory on each store, and the assumed-uptime factory rejects values outside that range.
   */
  private final double m_requiredUptime;

  public ReplicationManager(final IDHT<UniquePeerIdentifier> blockAllocationTable,
                            final IReplicaSetManager.IReplicaSetManagerFactory irsmFactory,
                            final AddressedRequestHandler<UniquePeerIdentifier> arh,
                            final double requiredUptime) {
    m_blockAllocationTable = blockAllocationTable;
    m_irsmFactory = irsmFactory;
    m_requestHandler = arh;
    m_requiredUptime = requiredUptime;
  }

  @Override
  public ListenableFuture<RawBlock> retrieveBlock(final UniqueBlockIdentifier ubi) {
    log.info("Retrieve requested for {}", ubi);
    // Same key derivation as storeBlock, so a retrieval finds the entries a store wrote.
    final Hash key = Hash.compute(Hash.Algorithm.SHA1, ubi.toBytes());
    log.debug("Requesting block allocation information under key {}", key);
    final ListenableFuture<Optional<Map<Hash, UniquePeerIdentifier>>> baFuture = m_blockAllocationTable.get(key);
    final ListenableFuture<RawBlock> retrievalFuture = Futures.transform(baFuture, new AsyncFunction<Optional<Map<Hash, UniquePeerIdentifier>>, RawBlock>() {
      @Override
      public ListenableFuture<RawBlock> apply(final Optional<Map<Hash, UniquePeerIdentifier>> peerMap) throws Exception {
        // An absent entry fails the retrieval at once without contacting any peer.
        if (peerMap.isPresent()) {
          final ArrayList<ListenableFuture<RawBlock>> futures = new ArrayList<ListenableFuture<RawBlock>>();
          // Requests go to every recorded holder at once rather than one after another;
          // ReflectorFutures.firstSuccessful combines them into the single result.
          for (final Map.Entry<Hash, UniquePeerIdentifier> peer : peerMap.get().entrySet()) {
            log.debug("Requesting {} from {}", ubi, peer.getValue());
            final ListenableFuture<RawBlock> peerRetrievalFuture = m_requestHandler.retrieveBlock(peer.getValue(), ubi);
            // Per-peer outcomes are only logged here; how they combine into the result is left to
            // firstSuccessful.
            addLoggingCallback(peerRetrievalFuture, ubi, peer.getValue());
            futures.add(peerRetrievalFuture);
          }
          return ReflectorFutures.firstSuccessful(futures);
        } else {
          log.error("No allocation available for {} under key {}", ubi, key);
          return Futures.immediateFailedFuture(new RuntimeException("Block identifier not recognized."));
        }
      }

      // Logs the outcome of the retrieval from a single peer.
      protected void addLoggingCallback(final ListenableFuture<RawBlock> peerRetrievalFuture,
                                        final UniqueBlockIdentifier ubi, final UniquePeerIdentifier peer) {
        Futures.addCallback(peerRetrievalFuture, new FutureCallback<RawBlock>() {
          @Override
          public void onSuccess(RawBlock result) {
            log.info("Successfully retrieved block for {} from {}", ubi, peer);
          }

          @Override
          public void onFailure(Throwable t) {
            log.warn("Unable to retrieve {} from {}", ubi, peer);
          }
        });
      }
    });
    Futures.addCallback(retrievalFuture, new FutureCallback<RawBlock>() {
      @Override
      public void onSuccess(RawBlock result) {
        log.info("Success: Retrieved block for {}", ubi);
        log.trace("Retrieved block for {} is {}", ubi, result);
      }

      @Override
      public void onFailure(Throwable t) {
        log.error("Unable to retrieve block for {}", ubi);
        log.error("Exception occurred:", t);
      }
    });
    return retrievalFuture;
  }

  @Override
  public ListenableFuture<Void> deleteBlock(UniqueBlockIdentifier ubi) {
    return null;
  }

  @Override
  public ListenableFuture<Void> storeBlock(final UniqueBlockIdentifier ubi, final RawBlock block) {
    log.info("Store of block requested under {}", ubi);
    log.trace("Block to be stored as {} is {}", ubi, block);
    // Computed once and captured by the later steps, so every DHT write uses the key that
    // retrieveBlock reads.
    final Hash blockIdHash = Hash.compute(Hash.Algorithm.SHA1, ubi.toBytes());

    // Completed only by the callback at the end of the chain, so callers get a plain Void future
    // that fails with the first error from lookup, placement or the DHT writes.
    final SettableFuture<Void> replicationCompleteFuture = SettableFuture.create();
    final ListenableFuture<Optional<Map<Hash, UniquePeerIdentifier>>> baFuture = m_blockAllocationTable.get(blockIdHash);

    final ListenableFuture<IReplicaSetManager.ReplicaSetDelta> manageReplicasFuture =
        Futures.transform(baFuture, new AsyncFunction<Optional<Map<Hash, UniquePeerIdentifier>>, IReplicaSetManager.ReplicaSetDelta>() {
          @Override
          public ListenableFuture<IReplicaSetManager.ReplicaSetDelta> apply(Optional<Map<Hash, UniquePeerIdentifier>> input) throws Exception {
            log.debug("Block allocation results retrieved for {}", ubi);
            log.debug("Constructing and running replica set manager with required uptime of {}", m_requiredUptime);
            // A fresh manager starts from an empty current-replica set, so every replica it places
            // is new. With the assumed-uptime manager, assumed uptime 0.5 and required uptime 0.9,
            // the estimated downtime goes 1, 0.5, 0.25, 0.125, 0.0625. It stops at four peers,
            // since 1 - 0.0625 = 0.9375 reaches 0.9.
            final IReplicaSetManager rsManager = m_irsmFactory.build(m_requiredUptime, Collections.<Peer>emptySet(), ubi, block);
            return rsManager.manageReplicas();
          }
        });
    final ListenableFuture<List<Void>> updateDHTFuture =
        Futures.transform(manageReplicasFuture, new AsyncFunction<IReplicaSetManager.ReplicaSetDelta, List<Void>>() {
          @Override
          public ListenableFuture<List<Void>> apply(final IReplicaSetManager.ReplicaSetDelta result) throws Exception {
            log.debug("Replication complete for {}", ubi);
            log.trace("Replication for {} has result {}", ubi, result);
            final List<ListenableFuture<Void>> dhtPutFutures = Lists.newArrayList();
            // Only added peers are written; removed peers in the delta get no DHT update. In the
            // example above this issues four puts, each under that peer's fingerprint.
            for (final UniquePeerIdentifier peerId : result.getNewPeers()) {
              log.debug("Storing block allocation {} -> {} -> {}", blockIdHash, peerId.peerFingerprint, peerId);
              dhtPutFutures.add(m_blockAllocationTable.put(blockIdHash, peerId.peerFingerprint, peerId));
            }
            // allAsList succeeds only when every put succeeds and fails when any one fails; with
            // no new peers it succeeds with an empty list.
            return Futures.allAsList(dhtPutFutures);
          }
        });
    Futures.addCallback(updateDHTFuture, new FutureCallback<List<Void>>() {
      @Override
      public void onSuccess(List<Void> result) {
        log.info("Replication completed successfully for {}", ubi);
        replicationCompleteFuture.set(null);
      }

      @Override
      public void onFailure(Throwable t) {
        log.error("Replication failed for {}", ubi);
        log.error("Exception occurred", t);
        replicationCompleteFuture.setException(t);
      }
    });
    return replicationCompleteFuture;
  }

}

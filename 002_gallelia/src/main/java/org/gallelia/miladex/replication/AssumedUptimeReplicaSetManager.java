package org.gallelia.miladex.replication;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.Set;

import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.internal.requests.addressed.AddressedRequestHandler;
import org.gallelia.miladex.networking.Peer;
import org.gallelia.miladex.networking.UniquePeerIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link IReplicaSetManager} that assumes that the future uptime
 * of each peer is assumed to be equal to the expected uptime given
 * some constant.
 */
public class AssumedUptimeReplicaSetManager implements IReplicaSetManager {

  private final static Logger log = LoggerFactory.getLogger(AssumedUptimeReplicaSetManager.class);

  /**
   * A utility class used to construct {@link AssumedUptimeReplicaSetManager} instances with a bit of
   * flexibility as to the uptime parameter.
   */
  public static class AssumedUptimeReplicaSetManagerFactory implements IReplicaSetManager.IReplicaSetManagerFactory {
    final private IPeerSource peerSource;
    final private AddressedRequestHandler<UniquePeerIdentifier> arh;
    /**
     * Not range-checked here; a value outside [0,1] is rejected by the manager's constructor, so
     * it surfaces as an exception from each build call.
     */
    final private double assumedPeerUptime;

    public AssumedUptimeReplicaSetManagerFactory(final IPeerSource peerSource,
                                                 final AddressedRequestHandler<UniquePeerIdentifier> arh,
                                                 final double assumedPeerUptime) {
      Preconditions.checkNotNull(peerSource);
      Preconditions.checkNotNull(arh);
      this.peerSource = peerSource;
      this.arh = arh;
      this.assumedPeerUptime = assumedPeerUptime;
    }

    @Override
    public IReplicaSetManager build(double requiredUptime, Set<Peer> currentReplicas,
                                    UniqueBlockIdentifier ubi, RawBlock blockToReplicate) {
      Preconditions.checkArgument(requiredUptime >= 0 && requiredUptime <= 1, "Required uptime must lie within the interval [0,1]");
      Preconditions.checkNotNull(currentReplicas);
      Preconditions.checkNotNull(ubi);
      Preconditions.checkNotNull(blockToReplicate);
      log.info("Constructing {} instance with assumed uptime {}", AssumedUptimeReplicaSetManager.class.getSimpleName(), assumedPeerUptime);
      return new AssumedUptimeReplicaSetManager(peerSource, arh, assumedPeerUptime, requiredUptime, currentReplicas, ubi, blockToReplicate);
    }
  }

  /**
   * Callback class that keeps getting new peers and storing replicas of blocks with them until a
   * a combination has been used for which the required uptime is met.
   */
  private class NewPeerFinder implements FutureCallback<Peer> {
    private final Logger log = LoggerFactory.getLogger(NewPeerFinder.class);

    /**
     * Probability that every peer holding a replica is down at once. It starts at 1 with no current
     * replicas and never grows, since each factor lies in [0,1].
     */
    private double currentDowntime;
    /**
     * Peers that accepted a replica, in acceptance order. With the current replicas it is passed as
     * the exclusion set, so the peer source is asked for one not yet used.
     */
    private final List<Peer> newPeers = Lists.newArrayList();
    /**
     * Completes once: with newPeers when the target is met, or with the first failure. On failure
     * the peers already holding a replica are not reported.
     */
    private final SettableFuture<List<Peer>> resultFuture;

    // This is the inner callback that is used when a new peer is found.
    private final FutureCallback<Peer> requestBlockStorageFutureCallback = new FutureCallback<Peer>() {
      @Override
      public void onSuccess(final Peer result) {
        log.debug("Found peer; requesting storage of replica from {} for block {}", result, ubi);
        final ListenableFuture<Void> storeResultFuture =
                arh.storeBlock(new UniquePeerIdentifier(result.peerFingerprint, result.deviceId), ubi, blockToReplicate);
        // The store result is mapped back to the found peer so the outer callback learns which
        // peer agreed.
        final ListenableFuture<Peer> storeResultPeerFuture = Futures.transform(storeResultFuture, new Function<Void, Peer>() {
          @Override
          public Peer apply(Void input) {
            return result;
          }
        });
        // The next peer is requested only after this store succeeds. At most one request is in
        // flight, so newPeers and currentDowntime are updated by one callback at a time.
        Futures.addCallback(storeResultPeerFuture, NewPeerFinder.this);
      }

      @Override
      public void onFailure(Throwable t) {
        log.error("Peer finding interrupted for {}", ubi);
        log.error("Exception occurred", t);
        // A failure to find a peer ends the whole search; no further peer is tried.
        resultFuture.setException(t);
      }
    };

    public NewPeerFinder() {
      this.currentDowntime = Math.pow(1 - assumedPeerUptime, currentReplicas.size());
      this.resultFuture = SettableFuture.create();
    }

    public ListenableFuture<List<Peer>> findPeers() {
      log.info("Beginning to find peers for {}", ubi);
      // The first request excludes the current replicas, and the target is checked only after a
      // store. At least one replica is always stored, even when requiredUptime is 0.
      Futures.addCallback(peerSource.getUniquePeer(Sets.newHashSet(currentReplicas)), requestBlockStorageFutureCallback);
      return resultFuture;
    }

    @Override
    public void onSuccess(Peer result) {
      log.debug("Peer {} found and agreed to store replica of block {}", result, ubi);
      log.debug("Estimated downtime was {}", currentDowntime);
      newPeers.add(result);
      // Peers are treated as independent, so downtime is the product of each peer's downtime. E.g.
      // assumedPeerUptime 0.5 gives 0.5 after one peer and 0.25 after two.
      currentDowntime *= (1 - assumedPeerUptime);
      log.debug("Estimated downtime is {}", currentDowntime);
      log.trace("Peers found so far: {}", newPeers);
      // E.g. with requiredUptime 0.75 and assumedPeerUptime 0.5, one peer gives uptime 0.5 and the
      // search goes on; two give 0.75 and it stops. With assumedPeerUptime 0 and requiredUptime
      // above 0, downtime stays 1, so the search ends only when the peer source or a store fails.
      if(1 - currentDowntime < requiredUptime) {
        log.info("Peer finding continuing; maximum tolerable downtime of {} not met for {}", 1 - requiredUptime, ubi);
        // A fresh copy is passed because newPeers keeps growing after this call.
        Futures.addCallback(peerSource.getUniquePeer(Sets.union(Sets.newHashSet(newPeers), currentReplicas)), requestBlockStorageFutureCallback);
      } else {
        log.info("Peer finding complete for {}", ubi);
        resultFuture.set(newPeers);
      }
    }

    /**
     * Reached when a chosen peer fails to store the block. The search stops rather than trying
     * another peer.
     */
    @Override
    public void onFailure(Throwable t) {
      log.error("Peer finding for interrupted {}", ubi);
      log.error("Exception occurred", t);
      resultFuture.setException(t);
    }
  }

  private final double assumedPeerUptime;
  private final double requiredUptime;
  private final Set<Peer> currentReplicas;
  private final UniqueBlockIdentifier ubi;
  private final RawBlock blockToReplicate;
  private final AddressedRequestHandler<UniquePeerIdentifier> arh;
  private final IPeerSource peerSource;
  private final SettableFuture<ReplicaSetDelta> resultFuture;

  public AssumedUptimeReplicaSetManager(final IPeerSource peerSource, final AddressedRequestHandler<UniquePeerIdentifier> arh,
                                        final double assumedPeerUptime, final double requiredUptime,
                                        final Set<Peer> currentReplicas, final UniqueBlockIdentifier ubi, final RawBlock blockToReplicate) {
    Preconditions.checkNotNull(peerSource);
    Preconditions.checkArgument(requiredUptime >= 0 && requiredUptime <= 1, "Required uptime must lie within the interval [0,1]");
    Preconditions.checkArgument(assumedPeerUptime >= 0 && assumedPeerUptime <= 1, "Required uptime must lie within the interval [0,1]");
    Preconditions.checkNotNull(ubi);
    Preconditions.checkNotNull(blockToReplicate);
    this.peerSource = peerSource;
    this.arh = arh;
    this.assumedPeerUptime = assumedPeerUptime;
    this.requiredUptime = requiredUptime;
    this.currentReplicas = currentReplicas;
    this.ubi = ubi;
    this.blockToReplicate = blockToReplicate;
    this.resultFuture = SettableFuture.create();
  }

  /**
   * Each call starts a new search with fresh state. The delta lists only added peers with an empty
   * removed set, and peers with the same fingerprint and device collapse into one identifier.
   */
  @Override
  public ListenableFuture<ReplicaSetDelta> manageReplicas() {
    log.info("Managing replicas for {}", ubi);
    final NewPeerFinder newPeerFinder = new NewPeerFinder();
    final ListenableFuture<List<Peer>> newPeers = newPeerFinder.findPeers();
    return Futures.transform(newPeers, new Function<List<Peer>, ReplicaSetDelta>() {
      @Override
      public ReplicaSetDelta apply(List<Peer> newPeers) {
        Set<UniquePeerIdentifier> newPeerIds = Sets.newHashSet();
        for(Peer p : newPeers) {
          newPeerIds.add(new UniquePeerIdentifier(p.peerFingerprint, p.deviceId));
        }
        log.info("Replica management complete for {}", ubi);
        log.trace("Replicas created are {}", newPeerIds);
        return new ReplicaSetDelta(newPeerIds, Sets.<UniquePeerIdentifier>newHashSet());
      }
    });
  }
}

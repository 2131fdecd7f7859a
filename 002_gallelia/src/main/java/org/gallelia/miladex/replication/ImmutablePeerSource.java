/*
 * Serves peers from a fixed set copied at construction. Each request returns, as an already
 * completed future, the first peer in the set's order that is not excluded, or a failed future
 * when none is left.
 */
package org.gallelia.miladex.replication;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;
import java.util.Set;

import org.gallelia.miladex.networking.Peer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImmutablePeerSource implements IPeerSource {

  private final static Logger log = LoggerFactory.getLogger(ImmutablePeerSource.class);

  private final ImmutableSet<Peer> peers;

  public ImmutablePeerSource(Collection<Peer> peers) {
    // Duplicates collapse here, and the copy keeps first-seen order, which decides which peer a
    // request returns first.
    this.peers = ImmutableSet.copyOf(peers);
  }

  @Override
  public ListenableFuture<Peer> getUniquePeer(Set<Peer> alreadyKnownPeers) {
    log.info("Request for unique peer not in {}", alreadyKnownPeers);
    final Sets.SetView<Peer> candidates = Sets.difference(peers, ImmutableSet.copyOf(alreadyKnownPeers));
    if(candidates.isEmpty()) {
      log.error("No candidate peers found.");
      return Futures.immediateFailedFuture(new RuntimeException("No peer available to satisfy the request."));
    } else {
      final Peer first = candidates.iterator().next();
      log.info("Found peer {}", first);
      return Futures.immediateFuture(first);
    }
  }
}

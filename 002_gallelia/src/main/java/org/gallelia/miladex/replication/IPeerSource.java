/*
 * Supplies peers for replica placement, one at a time, excluding those already known.
 */
package org.gallelia.miladex.replication;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

import org.gallelia.miladex.networking.Peer;

public interface IPeerSource {
  public abstract ListenableFuture<Peer> getUniquePeer(Set<Peer> alreadyKnownPeers);
}

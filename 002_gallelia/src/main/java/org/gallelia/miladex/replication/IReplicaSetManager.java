/*
 * Defines how replicas of one block are chosen. A factory builds a manager for a block, its bytes,
 * the current replica holders and a required uptime in [0,1]. manageReplicas then reports, through
 * a future ReplicaSetDelta, which peer identifiers gained or lost a replica.
 */
package org.gallelia.miladex.replication;

import com.google.common.base.Objects;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.Peer;
import org.gallelia.miladex.networking.UniquePeerIdentifier;

public interface IReplicaSetManager {

  /**
   * A utility class for storing information about changes to replica sets as they currently
   * stand to their state at an earlier time.
   */
  public static class ReplicaSetDelta {
    private final Set<UniquePeerIdentifier> added, removed;

    /**
     * Keeps the given sets themselves rather than copies, so later changes to them show through
     * the getters, equals and hashCode.
     */
    public ReplicaSetDelta(final Set<UniquePeerIdentifier> added, final Set<UniquePeerIdentifier> removed) {
      this.added = added;
      this.removed = removed;
    }

    public Set<UniquePeerIdentifier> getNewPeers() {
      return added;
    }

    public Set<UniquePeerIdentifier> getRemovedPeers() {
      return removed;
    }

    @Override
    public boolean equals(Object obj) {
      if(obj == this) return true;
      if(obj instanceof ReplicaSetDelta) {
        ReplicaSetDelta other = (ReplicaSetDelta) obj;
        // Both sets are compared by value, and Objects.equal also treats two null sets as equal,
        // matching hashCode below.
        return Objects.equal(added, other.added) && Objects.equal(removed, other.removed);
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(added,removed);
    }
  }

  /**
   * A generic interface for a factory for {@link IReplicaSetManager} instances.
   */
  public static interface IReplicaSetManagerFactory {
    IReplicaSetManager build(final double requiredUptime, final Set<Peer> currentReplicas,
                             final UniqueBlockIdentifier ubi, final RawBlock blockToReplicate);

  }

  /**
   * Starts replica placement; the returned future carries the added and removed peer identifiers.
   */
  ListenableFuture<ReplicaSetDelta> manageReplicas();

}

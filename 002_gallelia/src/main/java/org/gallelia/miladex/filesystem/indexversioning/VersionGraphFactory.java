package org.gallelia.miladex.filesystem.indexversioning;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;

/**
 * Builds version graph views, one per versioned block identifier.
 */
public interface VersionGraphFactory {
	/**
	 * Version records of a single VBI, keyed by UBI. Every operation returns a future.
	 */
	public interface VersionGraph {
		/**
		 * Method to query the version graph itself.
		 * @return A future of the version records in the graph, keyed by the unique block identifier of each version
		 */
		public ListenableFuture<ImmutableMap<UniqueBlockIdentifier, IndexBlockRevisionRecord>> getGraph();

		/**
		 * Adds a version record to the version graph.
		 * @param ibrr An index record with its version history information to be stored
		 */
		public ListenableFuture<Void> addVersion(IndexBlockRevisionRecord ibrr);
		
		/**
		 * Removes a version record from the version graph.
		 * @param ubi UBI of the version to remove.
		 */
		public ListenableFuture<Void> removeVersion(UniqueBlockIdentifier ubi);
	}
	
	/**
	 * Returns the graph holding the version records of vbi.
	 */
	public VersionGraph buildGraph(VersionedBlockIdentifier vbi);
}

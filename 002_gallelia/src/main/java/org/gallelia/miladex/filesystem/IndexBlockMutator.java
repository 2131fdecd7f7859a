package org.gallelia.miladex.filesystem;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.block.IndexBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.miladex.filesystem.indexversioning.LatestVersionFetcher;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;
import org.gallelia.miladex.internal.requests.versionedblock.VersionedRequestHandler;
import org.gallelia.util.DefaultMap;
import org.gallelia.util.ValueFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batches mutations per VersionedBlockIdentifier. All mutations queued before the latest block
 * arrives share one fetch and one write of a new version.
 */
public class IndexBlockMutator {
	
	/**
	 * Pairs a mutation with the future that is settled once the outcome of its batch is known.
	 */
	public static final class FutureMutationRecord {
		public final Function<IndexBlock, Void> mutation;
		public final SettableFuture<Void> future;
		
		public FutureMutationRecord(Function<IndexBlock, Void> mutation, SettableFuture<Void> future) {
			this.mutation = mutation;
			this.future = future;
		}
	}
	
	private final static Logger log = LoggerFactory.getLogger(IndexBlockMutator.class);
	private final VersionedRequestHandler m_versionedRequestHandler;
	private final DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> m_requestHandler;
	private final LatestVersionFetcher m_lvf;
	/**
	 * Every get for an identifier must return the same list instance, because that list is also
	 * the lock guarding that identifier's queue.
	 */
	private final Map<VersionedBlockIdentifier, List<FutureMutationRecord>> m_pendingMutations = Collections.synchronizedMap(new DefaultMap<VersionedBlockIdentifier, List<FutureMutationRecord>>(new HashMap<VersionedBlockIdentifier, List<FutureMutationRecord>>(), new ValueFactory<List<FutureMutationRecord>>() {

		@Override
		public List<FutureMutationRecord> create() {
			return Collections.synchronizedList(new LinkedList<FutureMutationRecord>());
		}
	}));
	
	public IndexBlockMutator(VersionedRequestHandler versionedRequestHandler, DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> requestHandler, LatestVersionFetcher lvf) {
		m_versionedRequestHandler = versionedRequestHandler;
		m_requestHandler = requestHandler;
		m_lvf = lvf;
	}
	
	/**
	 * Schedules a mutation of an IndexBlock, identified by the given VersionedBlockIdentifier.
	 * 
	 * If the mutation throws an exception when applied, the returned Future will be set
	 * in error state.
	 * 
	 * @param vbi The "global pointer" to the IndexBlock which should be mutated.
	 * @param mutation The mutation function which should be performed on the block.
	 * @return A ListenableFuture tracking the state of this mutation request. Initially the
	 * future is in "pending" state, finally it will be in "success" or "failure" state.
	 */
	public ListenableFuture<Void> scheduleMutation(final VersionedBlockIdentifier vbi, Function<IndexBlock, Void> mutation) {
		
		final List<FutureMutationRecord> pending = m_pendingMutations.get(vbi);
		final SettableFuture<Void> resultFuture;
		
		// We have to make sure that no other thread schedules a mutation just after
		// we already processed all pending mutations but before we removed the
		// pending state. We would then get into an infinite wait.
		// Therefore, synchronize the whole block, although the intuition would be
		// to only synchronize the pending.add() call.
		synchronized (pending) {
			resultFuture = SettableFuture.create();
			pending.add(new FutureMutationRecord(mutation, resultFuture));
			
			// Only the caller that turns an empty queue into a one-element queue starts a fetch.
			// Later callers just enqueue and join that batch.
			if (pending.size() == 1) {
				// In this case no other mutations were pending, thus we start
				// processing them by retrieving the current version of the block.
				final ListenableFuture<IndexBlockRevisionRecord> latestVersionFuture = m_lvf.getLatest(vbi);
				final ListenableFuture<Block> latestBlockFuture = Futures.transform(latestVersionFuture, new AsyncFunction<IndexBlockRevisionRecord, Block>() {
					@Override
					public ListenableFuture<Block> apply(IndexBlockRevisionRecord latestVersion) throws Exception {
						return m_requestHandler.retrieveBlock(latestVersion.blockIdentifier);
					}
				});
				
				// Once the IndexBlock is retrieved, apply the scheduled mutations.
				// If at least one of them succeeds, we have to write a new version of the
				// mutated block. The result of the actual write process therefore determines
				// whether these succeeding mutations actually succeeded overall. Only then
				// are their futures set into "success" state.
				Futures.addCallback(latestBlockFuture, new FutureCallback<Block>() {
					@Override
					public void onSuccess(Block block) {
						log.debug("Processing pending mutations for {}", vbi);
						
						List<FutureMutationRecord> toApply;
						
						// Take a copy of the pending mutations and clear the list,
						// so we can continue queueing new mutations immediately.
						synchronized(pending) {
							// After the clear, the next scheduleMutation sees size 1 again and
							// starts a new fetch for a new batch.
							log.trace("Swapping pending mutations list for {}", vbi);
							toApply = new LinkedList<FutureMutationRecord>(pending);
							pending.clear();
						}
						
						IndexBlock ib = (IndexBlock) block;
						
						List<SettableFuture<Void>> successfulMutations = new ArrayList<SettableFuture<Void>>();
						
						// Mutations run in scheduling order on the same in-memory block, so each
						// one sees the changes of the earlier ones in the batch.
						for (FutureMutationRecord record : toApply) {
							try {
								record.mutation.apply(ib);
								successfulMutations.add(record.future);
							} catch (Exception ex) {
								// A failed mutation's future fails at once, without waiting for
								// the write.
								record.future.setException(ex);
								log.error("Exception thrown while applying mutation", ex);
							}
						}
						
						// If at least one mutation succeeded, write the mutated block as a new version
						// and settle the futures of the successful mutations with the write result.
						final boolean atLeastOneSucceededMutation = !successfulMutations.isEmpty();
						// If every mutation in the batch threw, no new version is written.
						if (atLeastOneSucceededMutation) {
							final ListenableFuture<IndexBlockRevisionRecord> newVersionWrittenFuture = m_versionedRequestHandler.writeNewVersion(vbi, ib, Futures.getUnchecked(latestVersionFuture).blockIdentifier);
							Futures.addCallback(newVersionWrittenFuture, new FutureCallback<IndexBlockRevisionRecord>() {
								@Override
								public void onSuccess(IndexBlockRevisionRecord result) {
									// Successful mutations only count as done once the new version
									// has been written.
									for (SettableFuture<Void> future : successfulMutations)
										future.set(null);
								}
								
								public void onFailure(Throwable t) {
									for (SettableFuture<Void> future : successfulMutations)
										future.setException(t);
								}
							});
						}
					}
					
					// A failed retrieval fails every queued mutation, including those that joined
					// after the fetch started.
					public void onFailure(Throwable t) {
						// Take a copy of the scheduled mutations and clear the list,
						// so we can continue queueing new mutations immediately.
						log.debug("Processing pending mutations for {}", vbi);
						
						List<FutureMutationRecord> toApply;
						
						synchronized(pending) {
							log.trace("Swapping pending mutations list for {}", vbi);
							toApply = new LinkedList<FutureMutationRecord>(pending);
							pending.clear();
						}
						
						log.error("Unable to retrieve block", t);
						for (FutureMutationRecord fmr : toApply)
							fmr.future.setException(t);
					}
				});
				
			}
		}
		
		return resultFuture;
	}
}

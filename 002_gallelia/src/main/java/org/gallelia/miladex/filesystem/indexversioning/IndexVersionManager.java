/*
 * Stores new versions of index blocks and records each one in a DHT revision table, whose outer
 * key is the SHA1 of the versioned identifier's bytes. Reading the version listing fetches that
 * entry, re-keys its records by unique block identifier and logs the outcome. Writing first reads
 * the same listing to pick a parent, then allocates a new incomplete identifier, stores the block
 * through the handler, waits for the identifier to be completed, and only then writes the revision
 * record under the SHA1 of the completed identifier. That order is required because the record's
 * key and content depend on the completed identifier.
 */
package org.gallelia.miladex.filesystem.indexversioning;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.block.IndexBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;
import org.gallelia.miladex.internal.requests.versionedblock.VersionedRequestHandler;
import org.gallelia.util.BlockNumberManager;
import org.gallelia.util.async.OptionalFutures;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the VersionedRequestHandler interface, storing new versions of index blocks and keeping their revision records in a DHT.
 * 
 * @see VersionedRequestHandler
 */
public class  IndexVersionManager implements VersionedRequestHandler {
	
	private static final Logger log = LoggerFactory.getLogger(IndexVersionManager.class);
	
	/**
	 * Device id and block number manager supply the parts of every new block identifier; the
	 * handler stores blocks and the table holds the revision records.
	 */
	final UUID m_deviceId;
	final BlockNumberManager m_bnm;
	final DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> m_handler;
	final IDHT<IndexBlockRevisionRecord> m_revisionTable;

	
	
	public IndexVersionManager(UUID deviceId, BlockNumberManager bnm,
			DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> handler,
			final IDHT<IndexBlockRevisionRecord> revisionTable) {
		m_deviceId = deviceId;
		m_bnm = bnm;
		m_handler = handler;
		m_revisionTable = revisionTable;
	}

	@Override
	public ListenableFuture<Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>> retrieveVersionListing(final VersionedBlockIdentifier vbi) {
		log.info("Version listing requested for {}", vbi);
		ListenableFuture<Optional<Map<Hash, IndexBlockRevisionRecord>>> versionsFuture = m_revisionTable.get(Hash.compute(Hash.Algorithm.SHA1, vbi.toBytes()));
		ListenableFuture<Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>> versionsByUBIFuture = transformToVersionsByUBI(versionsFuture);
		
		// The callback only logs; the returned future is the untouched transformed one.
		Futures.addCallback(versionsByUBIFuture, new FutureCallback<Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>>(){
			@Override
			public void onSuccess(
					Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>> result) {
				if (result.isPresent()) {
					log.info("Version listing retrieved for {}", vbi);
					log.trace("Version listing for {} is {}", vbi, result.get());
				}
				else {
					log.warn("No version information available for {}", vbi);
				}
			}
			@Override
			public void onFailure(Throwable t) {
				log.error("Unable to retrieve version listing for {}", vbi);
				log.error("Exception occurred", t);
			}
		});
		
		return versionsByUBIFuture;
	}

	@Override
	public ListenableFuture<IndexBlockRevisionRecord> writeNewVersion(final VersionedBlockIdentifier vbi, final IndexBlock newVersion) {
		// With no parent given, the parent is taken from the tips of the stored version graph.
		return writeNewVersion(vbi, newVersion, Optional.<UniqueBlockIdentifier>absent());
	}

	@Override
	public ListenableFuture<IndexBlockRevisionRecord> writeNewVersion(final VersionedBlockIdentifier vbi, final IndexBlock newVersion, final UniqueBlockIdentifier parentVersion) {
		return writeNewVersion(vbi, newVersion, Optional.of(parentVersion));
	}

	/**
	 * A known parent is recorded as given. Without one, a tip of the current version graph is
	 * chosen.
	 */
	private ListenableFuture<IndexBlockRevisionRecord> writeNewVersion(final VersionedBlockIdentifier vbi, final IndexBlock newVersion, final Optional<UniqueBlockIdentifier> knownParent) {
		log.info("Write of new version requested for {}", vbi);
		log.trace("New version of {} is {}", vbi, newVersion);
		final Hash vbiHash = Hash.compute(Hash.Algorithm.SHA1, vbi.toBytes());
		ListenableFuture<Optional<Map<Hash, IndexBlockRevisionRecord>>> versionsFuture = m_revisionTable.get(vbiHash);
		
		ListenableFuture<Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>> versionsByUBIFuture = transformToVersionsByUBI(versionsFuture);
		
		// The listing is read even when a parent is already known; its result is then ignored.
		return Futures.transform(versionsByUBIFuture, new AsyncFunction<Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>, IndexBlockRevisionRecord>() {
			@Override
			public ListenableFuture<IndexBlockRevisionRecord> apply(Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>> versionsByUBI) throws Exception {
				final UniqueBlockIdentifier parentVersionUBI;
				if(knownParent.isPresent()) {
					parentVersionUBI = knownParent.get();
				}
				else if(versionsByUBI.isPresent()) {
					log.debug("Version graph retrieved for {}", vbi);
					Set<IndexBlockRevisionRecord> tips = IndexBlockRevisionRecord.findMostRecentVersions(versionsByUBI.get());
					
					// with several most recent versions, the first one is used as parent
					
					parentVersionUBI = tips.iterator().next().blockIdentifier;
				}
				else {
					log.debug("No existing version graph for {}", vbi);
					// A null parent is stored in the record when no version graph exists yet for
					// this block.
					parentVersionUBI = null;
				}
				log.debug("New version record will have parent ID {}", parentVersionUBI);
				
				// A block number is drawn from the manager on every write, even one whose store
				// later fails.
				final IncompleteUniqueBlockIdentifier newIUBI = new IncompleteUniqueBlockIdentifier(vbi.volume, m_deviceId, m_bnm.getNextNumber());
				// The completion future is taken before storing; it completes with the full
				// identifier once the incomplete one is resolved.
				final ListenableFuture<UniqueBlockIdentifier> completionFuture = newIUBI.getCompletionFuture();
				
				log.debug("Storing new block under {}", newIUBI);
				ListenableFuture<Void> storeBlockFuture = m_handler.storeBlock(newIUBI, newVersion);
				
				// Waits for the store to finish, then for the identifier to be completed; if the
				// store fails, the failure propagates and no revision record is written.
				ListenableFuture<UniqueBlockIdentifier> iubiCompleteAndBlockStoredFuture = Futures.transform(storeBlockFuture, new AsyncFunction<Void, UniqueBlockIdentifier>() {
					@Override
					public ListenableFuture<UniqueBlockIdentifier> apply(Void input) throws Exception {
						return completionFuture;
					}
					
				});
				
				final ListenableFuture<IndexBlockRevisionRecord> resultFuture = Futures.transform(iubiCompleteAndBlockStoredFuture, new AsyncFunction<UniqueBlockIdentifier, IndexBlockRevisionRecord>() {
					@Override
					public ListenableFuture<IndexBlockRevisionRecord> apply(UniqueBlockIdentifier ubi) throws Exception {
						log.debug("Storing new version block in DHT as {}", ubi);
						// Hashing the completed identifier gives the same inner key that
						// IDHTVersionGraph uses to add and remove records.
						final Hash ubiHash = Hash.compute(Hash.Algorithm.SHA1, ubi.toBytes());
						final IndexBlockRevisionRecord newIBRR = new IndexBlockRevisionRecord(ubi, parentVersionUBI);
						log.trace("Storing new version record: {} -> {} -> {}", vbiHash, ubiHash, newIBRR);
						
						ListenableFuture<Void> putFuture = m_revisionTable.put(vbiHash, ubiHash, newIBRR);
						// Replaces the put's Void result with the record just written, so callers
						// learn the new version's identifier and parent.
						return Futures.transform(putFuture, new Function<Void, IndexBlockRevisionRecord>() {
							@Override
							public IndexBlockRevisionRecord apply(Void nothing) {
								return newIBRR;
							}
						});
					}
				});
				
				// Logs the incomplete identifier, as the completed one is only known inside the
				// chain above.
				Futures.addCallback(resultFuture, new FutureCallback<IndexBlockRevisionRecord>() {
					@Override
					public void onSuccess(IndexBlockRevisionRecord result) {
						log.info("Successfully stored new version for {} as {}", vbi, newIUBI);
					}
					@Override
					public void onFailure(Throwable t) {
						log.error("Unable to store new version for {} as {}", vbi, newIUBI);
					}
				});
				
				return resultFuture;
			}
			
		});
	}

	private ListenableFuture<Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>> transformToVersionsByUBI(
			ListenableFuture<Optional<Map<Hash, IndexBlockRevisionRecord>>> versionsFuture) {
		// Absent stays absent; otherwise each record is keyed by its blockIdentifier, so a table
		// entry {h1 -> record with u1} becomes {u1 -> record}, and a later record with the same
		// identifier replaces an earlier one.
		return OptionalFutures.transformIfPresent(versionsFuture, new Function<Map<Hash,IndexBlockRevisionRecord>, Map<UniqueBlockIdentifier,IndexBlockRevisionRecord>>() {
			@Override
			public  Map<UniqueBlockIdentifier, IndexBlockRevisionRecord> apply(Map<Hash, IndexBlockRevisionRecord> versions) {
				Map<UniqueBlockIdentifier, IndexBlockRevisionRecord> versionsByUBI = new HashMap<UniqueBlockIdentifier, IndexBlockRevisionRecord>();
				for(IndexBlockRevisionRecord r : versions.values()) {
					versionsByUBI.put(r.blockIdentifier, r);
				}
				return versionsByUBI;
			}
		});
	}

}

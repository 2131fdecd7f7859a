/*
 * Keeps the version records of one versioned block in a DHT and reads them back as a graph keyed
 * by each version's unique block identifier. All records for the block sit under one outer key,
 * the SHA1 of the versioned identifier's bytes, and each record sits under an inner key, the SHA1
 * of its own unique identifier's bytes. Adding and removing derive the inner key the same way, so
 * a remove reaches what an add stored. The factory hands out one graph per versioned identifier,
 * all sharing the factory's DHT.
 */
package org.gallelia.miladex.filesystem.indexversioning;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.util.async.OptionalFutures;

public class IDHTVersionGraph implements VersionGraphFactory.VersionGraph {
	private final VersionedBlockIdentifier vbi;
	private final Hash vbiHash;
	
	private final IDHT<IndexBlockRevisionRecord> dht;
	

	public IDHTVersionGraph(IDHT<IndexBlockRevisionRecord> dht, VersionedBlockIdentifier vbi) {
		this.dht = dht;
		this.vbi = vbi;
		// Computed once per graph; IndexVersionManager derives the same outer key from the same
		// bytes, so both read and write the same DHT entry.
		this.vbiHash = Hash.compute(Hash.Algorithm.SHA1, vbi.toBytes());
	}

	@Override
	public ListenableFuture<ImmutableMap<UniqueBlockIdentifier, IndexBlockRevisionRecord>> getGraph() {
		// The DHT map is keyed by hashes, so each record is re-keyed by the blockIdentifier it
		// carries; an absent lookup result stays absent.
		ListenableFuture<Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>> transformedMap =
			OptionalFutures.transformIfPresent(dht.get(vbiHash), new Function<Map<Hash, IndexBlockRevisionRecord>, Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>() {
				@Override
				public Map<UniqueBlockIdentifier, IndexBlockRevisionRecord> apply(
						Map<Hash, IndexBlockRevisionRecord> input) {
					ImmutableMap.Builder<UniqueBlockIdentifier, IndexBlockRevisionRecord> resultMapBuilder = ImmutableMap.builder();
					for (Map.Entry<Hash, IndexBlockRevisionRecord> entry : input.entrySet()) {
						resultMapBuilder.put(entry.getValue().blockIdentifier, entry.getValue());
					}
					
					return resultMapBuilder.build();
				}
			});
		
		// A second future is needed to turn an absent result into an empty map, so callers of
		// getGraph never see Optional and get an empty graph for a block with no stored versions.
		final SettableFuture<ImmutableMap<UniqueBlockIdentifier, IndexBlockRevisionRecord>> resultFuture = SettableFuture.create();
		
		Futures.addCallback(transformedMap, new FutureCallback<Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>>() {
			@Override
			public void onSuccess(Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>> result) {
				ImmutableMap.Builder<UniqueBlockIdentifier, IndexBlockRevisionRecord> resultMapBuilder = ImmutableMap.builder();
				if(result.isPresent())
					resultMapBuilder.putAll(result.get());
				
				resultFuture.set(resultMapBuilder.build());
			}

			@Override
			public void onFailure(Throwable t) {
				// A failed DHT read or transform reaches the caller as the same exception.
				resultFuture.setException(t);
			}
		});
		
		return resultFuture;
	}

	@Override
	public ListenableFuture<Void> addVersion(IndexBlockRevisionRecord ibrr) {
		// The inner key must be the SHA1 of blockIdentifier so that removeVersion with that
		// identifier deletes this record.
		return dht.put(vbiHash, 
				Hash.compute(Hash.Algorithm.SHA1, ibrr.blockIdentifier.toBytes()),
				ibrr);
	}

	@Override
	public ListenableFuture<Void> removeVersion(UniqueBlockIdentifier ubi) {
		return dht.delete(vbiHash, Hash.compute(Hash.Algorithm.SHA1, ubi.toBytes()));
	}
	
	public static class IDHTVersionGraphFactory implements VersionGraphFactory {
		private final IDHT<IndexBlockRevisionRecord> dht;
		
		public IDHTVersionGraphFactory(IDHT<IndexBlockRevisionRecord> dht) {
			this.dht = dht;
		}

		@Override
		public VersionGraph buildGraph(VersionedBlockIdentifier vbi) {
			return new IDHTVersionGraph(dht, vbi);
		}
		
	};
}

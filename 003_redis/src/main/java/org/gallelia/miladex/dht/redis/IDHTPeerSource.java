/*
 * Finds one peer the caller does not already know, from the peer map stored in a DHT under a
 * single fixed key. getUniquePeer starts an asynchronous DHT get and hands back its own settable
 * future at once. The callback completes that future exactly once: with a new peer, or with an
 * exception when the key holds nothing or every stored peer is already known.
 */
package org.gallelia.miladex.dht.redis;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.networking.Peer;
import org.gallelia.miladex.replication.IPeerSource;

/**
 * Implementation of the IPeerSource interface that uses the IDHT to get
 * Peers for reflection.
 *
 */
public class IDHTPeerSource implements IPeerSource {
	private final IDHT<Peer> peersDHT;
	/**
	 * The one DHT key whose subkey map lists the peers; each call reads that whole map.
	 */
	private final Hash peersKey;
	
	public IDHTPeerSource(IDHT<Peer> peersDHT, Hash peersKey) {
		this.peersDHT = peersDHT;
		this.peersKey = peersKey;
	}

	@Override
	public ListenableFuture<Peer> getUniquePeer(final Set<Peer> alreadyKnownPeers) {
		final SettableFuture<Peer> resultFuture = SettableFuture.create();

		ListenableFuture<Optional<Map<Hash,Peer>>> results =
				peersDHT.get(peersKey);

		Futures.addCallback(results, new FutureCallback<Optional<Map<Hash,Peer>>>() {
			@Override
			public void onSuccess(Optional<Map<Hash, Peer>> peersMap) {
				if (peersMap.isPresent()) {
					// Values are copied into a HashSet and Sets.difference returns a view of it.
					// HashSet order is unspecified, so which new peer is picked is arbitrary:
					// stored peers {a,b,c} minus known {a} yields b or c.
					Set<Peer> difference =
							Sets.difference(new HashSet<>(peersMap.get().values()), alreadyKnownPeers);
					if (! difference.isEmpty()) {
						resultFuture.set(difference.iterator().next());
					} else {
						resultFuture.setException(new RuntimeException("No unique peers available in DHT."));
					}
				} else {
					resultFuture.setException(new RuntimeException("No peers available in DHT."));
				}
			}

			@Override
			public void onFailure(Throwable t) {
				// A failed lookup passes on its own error.
				resultFuture.setException(t);
			}

		});
		return resultFuture;
	}

}

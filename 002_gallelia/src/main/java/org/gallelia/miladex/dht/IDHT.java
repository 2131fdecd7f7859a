package org.gallelia.miladex.dht;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

import org.gallelia.miladex.crypto.Hash;

/**
 * A high-level virtual DHT, with a key value store where each value is itself a key value store
 */
public interface IDHT<V> {
    /**
     * Retrieve data from the DHT
     * @param key The key of the value to retrieve
     * @return The associated value(s)
     */
    ListenableFuture<Optional<Map<Hash,V>>> get(Hash key);

    /**
     * Store a value keyed with its own hash in the DHT
     * @param key the key of the sub-DHT
     * @param value The value to store, keyed with its corresponding hash
     */
    ListenableFuture<Void> put(Hash key, V value);

    /**
     * Store a value keyed with a user-specified key in the DHT
     * @param key The key of the sub-DHT
     * @param subkey The key into the sub-DHT
     * @param value The value to store
     */
    ListenableFuture<Void> put(Hash key, Hash subkey, V value);

    /**
     * Delete a value from the DHT
     * @param key The key of the sub-DHT
     * @param subkey The key of the value to delete within the sub-DHT
     */
    ListenableFuture<Void> delete(Hash key, Hash subkey);

    /**
     * Gets the default subkey that should be used when operating on the DHT
     */
    Hash getDefaultSubkey();
}

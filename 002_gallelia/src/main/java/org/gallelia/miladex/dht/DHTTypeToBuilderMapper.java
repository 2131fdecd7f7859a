/*
 * Adapts a DHT that stores builder objects into one that stores built instances of the interface
 * type. On write, each value is copied into a builder from the factory before it is handed to the
 * backing DHT. On read, each entry of the backing map is turned back into an instance by calling
 * build(). Deletes and the default subkey pass straight through to the backing DHT.
 */
package org.gallelia.miladex.dht;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.util.IBuilder;
import org.gallelia.util.async.OptionalFutures;

/**
 * Takes a DHT which stores a random-access collection of Builders and maps to and from a collection
 * of immutable instances
 */
public class DHTTypeToBuilderMapper<InterfaceType> implements IDHT<InterfaceType> {

    private final IDHT<IBuilder<InterfaceType>> backingDHT;
    private final BuilderFactory<IBuilder<InterfaceType>> builderFactory;

    public static interface BuilderFactory<BuiltType> {
        public BuiltType build();
    }

    /**
     *
     * @param backingDHT DHT to store items in
     * @param builderFactory A factory which builds builders in which to hold objects while sending / receiving
     */
    public DHTTypeToBuilderMapper(IDHT<IBuilder<InterfaceType>> backingDHT, BuilderFactory<IBuilder<InterfaceType>> builderFactory) {
        this.backingDHT = backingDHT;
        this.builderFactory = builderFactory;
    }

    @Override
    public ListenableFuture<Optional<Map<Hash, InterfaceType>>> get(final Hash key) {
        // The backing future's value is handed to this function, which maps builders to built
        // instances.
        return OptionalFutures.transformIfPresent(backingDHT.get(key), new Function<Map<Hash,IBuilder<InterfaceType>>,Map<Hash,InterfaceType>>() {
            @Override
            public Map<Hash, InterfaceType> apply(Map<Hash, IBuilder<InterfaceType>> value) {
                // Maps.transformEntries returns a lazy view, not a copy. build() therefore runs
                // each time an entry's value is read, and later changes to the backing map show
                // through.
                return Maps.transformEntries(value,new Maps.EntryTransformer<Hash,IBuilder<InterfaceType>,InterfaceType>() {
                    @Override
                    public InterfaceType transformEntry(Hash hash, IBuilder<InterfaceType> backingType) {
                        return backingType.build();
                    }
                });
            };
        });
    }

    @Override
    public ListenableFuture<Void> put(Hash key, InterfaceType value) {
        // The factory is called on every put. The value stored is whatever copyValuesFrom returns,
        // so it must be the filled builder.
        return backingDHT.put(key, builderFactory.build().copyValuesFrom(value));
    }

    @Override
    public ListenableFuture<Void> put(Hash key, Hash subkey, InterfaceType value) {
        // Same conversion as the single-key put, but stored under the caller's subkey.
        return backingDHT.put(key, subkey, builderFactory.build().copyValuesFrom(value));
    }

    @Override
    public ListenableFuture<Void> delete(Hash key, Hash subkey) {
        return backingDHT.delete(key, subkey);
    }

    @Override
    public Hash getDefaultSubkey() {
        return backingDHT.getDefaultSubkey();
    }
}

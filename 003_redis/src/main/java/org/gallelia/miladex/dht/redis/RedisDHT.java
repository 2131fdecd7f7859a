/*
 * Stores DHT entries in Redis, with each key kept as a Redis hash whose fields are subkeys and
 * whose values are JSON. Keys and subkeys are both written as the JSON of a Hash.HashBuilder,
 * after an optional prefix. Every operation makes a blocking Jedis call on the caller's thread and
 * returns a future that is already complete. get reverses the key encoding to rebuild the subkeys,
 * and decodes values with the class given to the constructor.
 */
package org.gallelia.miladex.dht.redis;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IDHT;

import redis.clients.jedis.Jedis;

/**
 * Redis version of a DHT; each key is stored as a Redis hash of subkeys to values.
 *
 */
public class RedisDHT<ValueType> implements IDHT<ValueType> {
    private final Jedis jedis;
    private final String testKeyPrefix; // to add on to all key names for the sake of test discriminitiveness
    private final Gson gson;
    private final Class<? extends ValueType> deserializeType;

    public <DeSerType extends ValueType> RedisDHT(Jedis jedis, Gson gson, Class<DeSerType> klass) {
        this(jedis, "", gson, klass);
    }

    protected <DeSerType extends ValueType> RedisDHT(Jedis jedis, String testKeyPrefix, Gson gson, Class<DeSerType> klass) {
        this.jedis = jedis;
        this.testKeyPrefix = testKeyPrefix;
        this.deserializeType = klass;
        this.gson = gson;
    }


    @Override
    public ListenableFuture<Optional<Map<Hash, ValueType>>> get(final Hash key) {
        // Redis answers a missing key with an empty map, so a key with no fields reads as absent
        // rather than as an empty map.
        Map<String, String> allStrings = jedis.hgetAll(getKeyString(key));
        if (allStrings.isEmpty()) {
            return Futures.immediateFuture(Optional.<Map<Hash, ValueType>>absent());
        }
        Map<Hash, ValueType> results = Maps.newHashMap();
        for (Map.Entry<String, String> entry : allStrings.entrySet()) {
            Hash subkey = getHashFromKeyString(entry.getKey());
            ValueType value = gson.fromJson(entry.getValue(), deserializeType);
            results.put(subkey, value);
        }
        return Futures.immediateFuture(Optional.of(results));
    }

    @Override
    public ListenableFuture<Void> put(Hash key, ValueType value) {
        // Writes under the default subkey, so repeated two-argument puts to one key replace each
        // other.
        return put(key, getDefaultSubkey(), value);
    }

    protected String getKeyString(Hash key) {
        return testKeyPrefix + gson.toJson(new Hash.HashBuilder(key));
    }

    protected Hash getHashFromKeyString(String keyString) {
        // Subkeys are also written through getKeyString, so they carry the prefix too and it must
        // be cut before parsing. With prefix "t:", the field "t:{...}" parses from "{...}".
        String keyStringMinusPrefix = keyString.substring(testKeyPrefix.length());
        return gson.fromJson(keyStringMinusPrefix, Hash.HashBuilder.class).build();
    }

    @Override
    public ListenableFuture<Void> put(Hash key, Hash subkey, ValueType value) {
        String keyString = getKeyString(key);
        String subKeyString = getKeyString(subkey);
        String valueJSON = gson.toJson(value);
        // HSET replaces any value already stored under that subkey.
        jedis.hset(keyString, subKeyString, valueJSON);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> delete(Hash key, Hash subkey) {
        jedis.hdel(getKeyString(key), getKeyString(subkey));
        return Futures.immediateFuture(null);
    }

    @Override
    public Hash getDefaultSubkey() {
        try {
            // Each call builds a fresh Hash, yet it still reaches earlier writes, because the
            // field name comes from the Hash's JSON and not from object identity.
            return new Hash(Hash.Algorithm.SHA1, "DEFAULT".getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported by this JVM/JDK", e);
        }
    }

}

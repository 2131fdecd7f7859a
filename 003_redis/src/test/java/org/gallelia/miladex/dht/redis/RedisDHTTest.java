/*
 * Checks a RedisDHT of SerializableInetSocketAddress values against an emptied local Redis. Values
 * stored under one key with several subkeys come back as one map, and deleting the subkeys one at
 * a time shrinks that map until the key reads as absent.
 */
package org.gallelia.miladex.dht.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.dht.redis.json.ReflectorGsonBuilder;
import org.gallelia.miladex.networking.SerializableInetSocketAddress;
import org.junit.Before;
import org.junit.Test;

public class RedisDHTTest {
    private final Gson m_gson = new ReflectorGsonBuilder().buildConfiguredGson().create();
    private IDHT<SerializableInetSocketAddress> m_dht;

    @Before
    public void emptyRedis() throws Exception {
        // Each test gets a fresh DHT over a flushed Redis, so entries from an earlier test never
        // reach the maps compared below.
        m_dht = new RedisDHT<SerializableInetSocketAddress>(LocalRedis.flushed(), m_gson,
                SerializableInetSocketAddress.class);
    }

    @Test
    public void putGetAndDeleteBySubkey() throws Exception {
        Hash key = Hash.compute(Hash.Algorithm.SHA1, "key");
        Hash first = Hash.compute(Hash.Algorithm.SHA1, "first");
        SerializableInetSocketAddress a = new SerializableInetSocketAddress("localhost", 4001);
        SerializableInetSocketAddress b = new SerializableInetSocketAddress("localhost", 4002);
        m_dht.put(key, first, a).get();
        // This put has no subkey, and the expected map shows it lands under getDefaultSubkey().
        m_dht.put(key, b).get();

        assertEquals(ImmutableMap.of(first, a, m_dht.getDefaultSubkey(), b), m_dht.get(key).get().get());

        m_dht.delete(key, first).get();
        assertEquals(ImmutableMap.of(m_dht.getDefaultSubkey(), b), m_dht.get(key).get().get());
        m_dht.delete(key, m_dht.getDefaultSubkey()).get();
        // Once the last subkey is deleted, get yields an absent Optional rather than an empty map.
        assertFalse(m_dht.get(key).get().isPresent());
    }
}

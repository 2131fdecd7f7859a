/*
 * Runs BlockEncryptionLayer over a PeerAddressResolver, which finds the peer's address in a Redis
 * address DHT and sends through a ClientConnectionManager to a ServerConnectionManager on
 * loopback. Each test gets a fresh server, a flushed Redis and a new client, and both managers are
 * shut down afterwards. The tests check that an encrypted block reads back only through the layer
 * and that the reader takes the algorithm from the stored block.
 */
package org.gallelia.miladex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.gallelia.miladex.crypto.encryption.AESCBC128PKCS7;
import org.gallelia.miladex.crypto.encryption.IAlgorithm;
import org.gallelia.miladex.crypto.encryption.NoneAlgorithm;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.dht.redis.LocalRedis;
import org.gallelia.miladex.dht.redis.RedisDHT;
import org.gallelia.miladex.dht.redis.json.ReflectorGsonBuilder;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.ClientConnectionManager;
import org.gallelia.miladex.networking.PeerAddressResolver;
import org.gallelia.miladex.networking.SerializableInetSocketAddress;
import org.gallelia.miladex.networking.ServerConnectionManager;
import org.gallelia.miladex.networking.UniquePeerIdentifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Blocks go through the layer to a real server on loopback, found through the address DHT.
 */
public class BlockEncryptionLayerTest {
    /**
     * Keyed by the names passed to the layer's constructor.
     */
    private static final Map<String, IAlgorithm> ALGORITHMS =
            ImmutableMap.of("AESCBC128PKCS7", new AESCBC128PKCS7(), "NoneAlgorithm", new NoneAlgorithm());
    /**
     * Sixteen ASCII characters, so sixteen bytes, the key length AESCBC128PKCS7 accepts.
     */
    private static final byte[] KEY = "sixteen byte key".getBytes();

    private final UniquePeerIdentifier m_peer =
            new UniquePeerIdentifier(Hash.compute(Hash.Algorithm.SHA1, "peer"), UUID.randomUUID());
    private final byte[] m_plain = "the plain bytes of a block".getBytes();
    private final UniqueBlockIdentifier m_ubi = new UniqueBlockIdentifier(UUID.randomUUID(), UUID.randomUUID(), 1,
            Hash.compute(Hash.Algorithm.SHA1, m_plain));
    private ServerConnectionManager m_server;
    private ClientConnectionManager m_client;
    private PeerAddressResolver m_resolver;

    @Before
    public void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SerializableInetSocketAddress address = new SerializableInetSocketAddress(InetAddress.getLoopbackAddress(), port);
        m_server = new ServerConnectionManager(new HashMap<UniqueBlockIdentifier, RawBlock>(), address);
        Gson gson = new ReflectorGsonBuilder().buildConfiguredGson().create();
        IDHT<SerializableInetSocketAddress> addresses = new RedisDHT<SerializableInetSocketAddress>(
                LocalRedis.flushed(), gson, SerializableInetSocketAddress.class);
        // The address is put under the SHA1 of the peer's identifier bytes, where the resolver
        // must find it; get() waits until the entry exists before any request.
        addresses.put(Hash.compute(Hash.Algorithm.SHA1, m_peer.toBytes()), address).get();
        m_client = ClientConnectionManager.createStandardClient();
        m_resolver = new PeerAddressResolver(m_client, addresses);
    }

    @After
    public void stopServer() {
        m_client.shutdown();
        m_server.shutdown();
    }

    @Test
    public void encryptedBlockReadsBackThroughTheLayerOnly() throws Exception {
        BlockEncryptionLayer aes = new BlockEncryptionLayer(KEY, ALGORITHMS, "AESCBC128PKCS7", m_resolver);
        aes.storeBlock(m_peer, m_ubi, new RawBlock(m_plain)).get(10, TimeUnit.SECONDS);

        assertArrayEquals(m_plain, aes.retrieveBlock(m_peer, m_ubi).get(10, TimeUnit.SECONDS).block);
        // Reading through the resolver skips the layer and returns the bytes as the server holds
        // them.
        byte[] stored = m_resolver.retrieveBlock(m_peer, m_ubi).get(10, TimeUnit.SECONDS).block;
        // The tail of the stored block, as long as the plain text, must differ from it, so the
        // block is not just the plain bytes stored behind a header.
        assertFalse(Arrays.equals(m_plain, Arrays.copyOfRange(stored, stored.length - m_plain.length, stored.length)));
    }

    @Test
    public void headerPicksTheAlgorithm() throws Exception {
        // Stored with NoneAlgorithm and read by a layer set to AESCBC128PKCS7: the plain bytes
        // come back only if the algorithm is taken from the stored block.
        new BlockEncryptionLayer(KEY, ALGORITHMS, "NoneAlgorithm", m_resolver)
                .storeBlock(m_peer, m_ubi, new RawBlock(m_plain)).get(10, TimeUnit.SECONDS);

        BlockEncryptionLayer aes = new BlockEncryptionLayer(KEY, ALGORITHMS, "AESCBC128PKCS7", m_resolver);
        assertArrayEquals(m_plain, aes.retrieveBlock(m_peer, m_ubi).get(10, TimeUnit.SECONDS).block);
    }
}

/*
 * Runs the block server jar in its own process against a local Redis and checks from outside what
 * it publishes in the peer and address DHTs and how it serves blocks. Each test starts from a
 * Redis flushed in emptyRedis, starts the server on a free port and waits for its ready line
 * before reading the DHTs. Quitting, whether by the "q" command or by end of input, must end with
 * exit code 0 and the server's entries withdrawn.
 */
package miladex.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.dht.redis.LocalRedis;
import org.gallelia.miladex.dht.redis.RedisDHT;
import org.gallelia.miladex.dht.redis.json.ReflectorGsonBuilder;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.ClientConnectionManager;
import org.gallelia.miladex.networking.Peer;
import org.gallelia.miladex.networking.SerializableInetSocketAddress;
import org.gallelia.miladex.networking.UniquePeerIdentifier;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class ServerMainIT {
    /**
     * Every peer entry is read under this one key, the SHA1 of the text "peers"; the value stored
     * there maps each peer key to its Peer.
     */
    private static final Hash PEERS_KEY = Hash.compute(Hash.Algorithm.SHA1, "peers");

    private IDHT<Peer> m_peers;
    private IDHT<SerializableInetSocketAddress> m_addresses;

    /**
     * Flushing before each test means the single peer found later must be the one this server
     * published; both DHTs share one Jedis connection and one Gson configuration.
     */
    @Before
    public void emptyRedis() throws Exception {
        Jedis jedis = LocalRedis.flushed();
        Gson gson = new ReflectorGsonBuilder().buildConfiguredGson().create();
        m_peers = new RedisDHT<Peer>(jedis, gson, Peer.class);
        m_addresses = new RedisDHT<SerializableInetSocketAddress>(jedis, gson, SerializableInetSocketAddress.class);
    }

    @Test
    public void publishesItsEntriesAndRemovesThemOnQuit() throws Exception {
        // The probe socket is closed before the port is returned, so the port is free but not
        // reserved for the server.
        int port = ConsoleProcess.freePort();
        try (ConsoleProcess server = ConsoleProcess.server(port)) {
            Map<Hash, Peer> peers = m_peers.get(PEERS_KEY).get().get();
            assertEquals(1, peers.size());
            Peer peer = peers.values().iterator().next();
            assertEquals(port, peer.address.getPort());
            // The peer key is the SHA1 of the bytes of its unique identifier, built from
            // fingerprint and device id; the same key names its entry in the address DHT.
            Hash peerKey = Hash.compute(Hash.Algorithm.SHA1,
                    new UniquePeerIdentifier(peer.peerFingerprint, peer.deviceId).toBytes());
            assertEquals(peerKey, peers.keySet().iterator().next());
            assertEquals(port, m_addresses.get(peerKey).get().get().values().iterator().next().getPort());

            // The test waits for the shutdown line before closing input, so the quit is handled by
            // the command and not by end of input.
            server.send("q");
            server.await("Shutdown complete.");
            assertEquals(0, server.closeInputAndWait());
            // Absent, not just empty: quitting removes the whole map under the peers key, and the
            // address entry too.
            assertFalse(m_peers.get(PEERS_KEY).get().isPresent());
            assertFalse(m_addresses.get(peerKey).get().isPresent());
        }
    }

    @Test
    public void withoutPortPrintsUsage() throws Exception {
        // No port is given; closing the input at once lets the run end, and the usage text must be
        // on standard output with exit code 0.
        try (ConsoleProcess server = new ConsoleProcess(System.getProperty("server.jar"))) {
            assertEquals(0, server.closeInputAndWait());
            assertTrue(server.output().startsWith("Usage: port"));
        }
    }

    @Test
    public void storedBlockComesBackAndEndOfInputQuits() throws Exception {
        int port = ConsoleProcess.freePort();
        // The client is made before the try so the finally block can shut it down even when the
        // server fails to start.
        ClientConnectionManager ccm = ClientConnectionManager.createStandardClient();
        try (ConsoleProcess server = ConsoleProcess.server(port)) {
            // Large enough to arrive in several pieces, so the decoders must wait for the rest.
            byte[] data = new byte[300000];
            new Random(7).nextBytes(data);
            UniqueBlockIdentifier ubi = new UniqueBlockIdentifier(UUID.randomUUID(), UUID.randomUUID(), 3,
                    Hash.compute(Hash.Algorithm.SHA1, data));
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLocalHost(), port);

            // The store must finish before the retrieve is sent; each wait is capped at 30
            // seconds.
            ccm.storeBlock(address, ubi, new RawBlock(data)).get(30, TimeUnit.SECONDS);
            assertArrayEquals(data, ccm.retrieveBlock(address, ubi).get(30, TimeUnit.SECONDS).block);

            // Here the input is closed without "q", so end of input alone must shut the server
            // down and withdraw its peer entry.
            assertEquals(0, server.closeInputAndWait());
            assertFalse(m_peers.get(PEERS_KEY).get().isPresent());
        } finally {
            ccm.shutdown();
        }
    }
}

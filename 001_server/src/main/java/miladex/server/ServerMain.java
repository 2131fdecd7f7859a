/*
 * Runs one storage server: it connects to Redis on localhost, builds two Redis-backed DHTs, starts
 * a connection manager over an in-memory block map, and publishes this server's identity and
 * address. It then blocks on standard input until "q" or end of input, deletes the two entries it
 * published and shuts the manager down. The delete calls reuse the three hashes computed at
 * publish time, so they remove exactly the keys written at startup.
 */
package miladex.server;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.DHTTypeToBuilderMapper;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.dht.redis.RedisDHT;
import org.gallelia.miladex.dht.redis.json.ReflectorGsonBuilder;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.Peer;
import org.gallelia.miladex.networking.SerializableInetSocketAddress;
import org.gallelia.miladex.networking.ServerConnectionManager;
import org.gallelia.miladex.networking.UniquePeerIdentifier;
import org.gallelia.util.IBuilder;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

@SuppressWarnings("unused")
public class ServerMain {
	static ServerConnectionManager scm;
	static Map<UniqueBlockIdentifier, RawBlock> dataStore;
	static IDHT<Peer> peerDHT;
	static IDHT<SerializableInetSocketAddress> peerAddressDHT;

	public static void main(String[] args) throws UnknownHostException, InterruptedException, IOException {
		if(args.length != 1) {
			System.out.println("Usage: port");
			System.out.println(" port: The port to listen on (localhost only)");
			return;
		}
		System.out.print("Attemping to connect to Redis @ localhost... ");
		Jedis jedis = new Jedis("localhost", 6379, 0);
		try {
			jedis.connect();
			System.out.println("OK");
		} catch(JedisConnectionException ex) {
			System.err.println("Unable to connect to Redis; terminiating.");
			ex.printStackTrace();
			return;
		}

		Gson gson = new ReflectorGsonBuilder().buildConfiguredGson().create();

		// The raw DHT stores PeerBuilder objects; the mapper wraps it so peerDHT takes and returns
		// Peer values, and the factory supplies new PeerBuilder instances for it.
		IDHT<IBuilder<Peer>> peerBackingDHT = new RedisDHT(jedis, gson, Peer.PeerBuilder.class);
		
		peerDHT = new DHTTypeToBuilderMapper<Peer>(peerBackingDHT, new DHTTypeToBuilderMapper.BuilderFactory<IBuilder<Peer>>() {
			@Override
			public IBuilder<Peer> build() {
				return new Peer.PeerBuilder();
			}});
		peerAddressDHT = new RedisDHT<SerializableInetSocketAddress>(jedis, gson, SerializableInetSocketAddress.class);
		
		// A non-numeric argument throws NumberFormatException here, after the Redis connection is
		// already open.
		int port = Integer.parseInt(args[0]);
		System.out.print("Starting server on localhost:" + port + "... ");
		// A plain HashMap handed to the manager, so stored blocks live only in memory and are gone
		// when the process exits.
		dataStore = new HashMap<>();
		scm = new ServerConnectionManager(dataStore, new InetSocketAddress(InetAddress.getLocalHost(), port));
		System.out.println("OK");
		
		System.out.print("Publishing address to DHT... ");
		// The fingerprint is the SHA-1 of the port text, so two servers started with port 9000 get
		// the same fingerprint and differ only by the random device UUID.
		UniquePeerIdentifier upi = new UniquePeerIdentifier(Hash.compute(Hash.Algorithm.SHA1, args[0]), UUID.randomUUID());
		SerializableInetSocketAddress sisa = new SerializableInetSocketAddress(InetAddress.getLocalHost(), port);
		Hash upiHash = Hash.compute(Hash.Algorithm.SHA1, upi.toBytes());
		Hash sisaHash = Hash.compute(Hash.Algorithm.SHA1, sisa.toBytes());
		Hash peersHash = Hash.compute(Hash.Algorithm.SHA1, "peers");
		try {
			// get() waits for each write to finish; a failure is logged and the server keeps
			// running without being listed.
			peerAddressDHT.put(upiHash, sisaHash, sisa).get();
			// Every server is stored under the single key hash of "peers", told apart by its own
			// upiHash.
			peerDHT.put(peersHash, upiHash, new Peer(upi.peerFingerprint, upi.deviceId, sisa, 0.5)).get();
			System.out.println("OK");
		} catch (ExecutionException e) {
			System.err.println("Unable to publish address to DHT");
			e.printStackTrace();
		}

		System.out.println(String.format("Server ready on port %d.", port));
		System.out.println("Press q, then ENTER, to quit.");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		// End of input is treated like a quit request
		String line;
		// Any other line is ignored, so "Q" or "q " with a trailing space does not quit.
		while((line = br.readLine()) != null && !line.equals("q")) { }
		System.out.println("Shutdown requested.");
		System.out.print("Removing server address from DHT... ");
		try{
			peerAddressDHT.delete(upiHash, sisaHash).get();
			peerDHT.delete(peersHash, upiHash).get();
			System.out.println("OK");
		} catch (ExecutionException e) {
			System.err.println("Unable to remove server address from DHT");
			e.printStackTrace();
		}

		System.out.println("Shutting down server... ");
		// Also reached when removal failed, because ExecutionException is caught above.
		scm.shutdown();
		System.out.println("Shutdown complete.");
	}
}

/*
 * Runs an interactive shell over a Redis-backed distributed filesystem. Startup connects to Redis
 * on localhost:6379, then wires four Redis-backed tables, a peer source and a connection manager
 * into a VolumeBootstrap stored in the shared CommandContext. The read-eval loop reads a line,
 * splits it into tokens and looks the first token up in a fixed name-to-Command map. It passes the
 * remaining tokens to that command and repeats until a command returns false or input ends. On
 * exit it shuts down the connection manager and disconnects Redis if they were created, then ends
 * the process with 0, or with 1 after an I/O error.
 */
package org.gallelia.reflector.cli.redis;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import org.gallelia.miladex.bootstrap.VolumeBootstrap;
import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.dht.redis.IDHTPeerSource;
import org.gallelia.miladex.dht.redis.RedisDHT;
import org.gallelia.miladex.dht.redis.json.ReflectorGsonBuilder;
import org.gallelia.miladex.filesystem.Volume;
import org.gallelia.miladex.networking.ClientConnectionManager;
import org.gallelia.miladex.networking.Peer;
import org.gallelia.miladex.networking.PeerAddressResolver;
import org.gallelia.miladex.networking.SerializableInetSocketAddress;
import org.gallelia.miladex.networking.UniquePeerIdentifier;
import org.gallelia.miladex.replication.IPeerSource;
import org.gallelia.reflector.cli.redis.cmds.Exit;
import org.gallelia.reflector.cli.redis.cmds.Get;
import org.gallelia.reflector.cli.redis.cmds.Help;
import org.gallelia.reflector.cli.redis.cmds.Ls;
import org.gallelia.reflector.cli.redis.cmds.Mkdir;
import org.gallelia.reflector.cli.redis.cmds.MountVolume;
import org.gallelia.reflector.cli.redis.cmds.PrintContext;
import org.gallelia.reflector.cli.redis.cmds.Put;
import org.gallelia.reflector.cli.redis.cmds.UseRandomVolumeId;
import org.gallelia.util.BlockNumberManager;

import redis.clients.jedis.Jedis;

public class Main {
	/**
	 * Command names are matched case-sensitively as typed, e.g. 'randVolume' but not 'randvolume';
	 * the builder also rejects duplicate keys when the class loads.
	 */
	private static final ImmutableMap<String, Command> COMMANDS = 
			ImmutableMap.<String, Command> builder()
					.put("exit", new Exit())
					.put("ls", new Ls())
					.put("randVolume", new UseRandomVolumeId())
					.put("printContext", new PrintContext())
					.put("mountVolume", new MountVolume())
					.put("mkdir", new Mkdir())
					.put("get", new Get())
					.put("put", new Put())
					.build();

	/**
	 * Help is built with COMMANDS, which lacks the help entry itself, so help lists and describes
	 * every other command but not itself.
	 */
	private static final ImmutableMap<String, Command> COMMANDS_WITH_HELP = 
			ImmutableMap.<String, Command> builder()
					.putAll(COMMANDS)
					.put("help", new Help(COMMANDS))
					.build();
	
	public static void main(String[] args) {
		printStartupBanner();

		CLIContext cliContext = new CLIContext();
		// Each run gets a fresh random device ID, which is passed into the VolumeBootstrap during
		// initialization.
		CommandContext cmdContext = new CommandContext(UUID.randomUUID());
	
		initVolumeBootstrap(cliContext, cmdContext);
		
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		int retcode = 0;
		// A null bootstrap means the Redis connection failed inside initVolumeBootstrap, so the
		// loop is skipped and the exit code stays 0.
		if (cmdContext.getVolumeBootstrap() != null) {
			// eval returns false only when a command asks to stop; at end of input read yields
			// 'exit', so the loop ends there too.
			try {
				while (eval(cmdContext, read(br)));
			} catch (IOException e) {
				e.printStackTrace();
				retcode = 1;
			}
		} else {
			System.err.println("Unable to initialize; quitting.");
		}

		// Cleanup runs after both a normal exit and an I/O error; each resource is null-checked
		// because a failed connection leaves both unset.
		if (cliContext.getCcm() != null) {
			cliContext.getCcm().shutdown();
		}
		if (cmdContext.getJedis() != null) {
			cmdContext.getJedis().disconnect();
		}
		System.exit(retcode);
	}

	/**
	 * Trims the line, then splits on single spaces. Repeated spaces therefore give empty tokens:
	 * 'ls  /a' becomes ["ls", "", "/a"]. An empty line gives a single empty token. The end of the
	 * input reads as exit.
	 */
	private static ImmutableList<String> read(BufferedReader br) throws IOException {
		System.out.print(">");
		String line = br.readLine();
		return ImmutableList.<String> builder()
				.addAll(Splitter.on(' ').split(line == null ? "exit" : line.trim()))
				.build();
	}

	private static boolean eval(CommandContext context, List<String> arguments) {
		// Covers an empty list, which read never produces since splitting always yields at least
		// one token.
		if (arguments.size() < 1) {
			return true;
		}

		String cmdName = arguments.get(0);
		// An empty first token comes only from a blank line, e.g. '   ' trims to '' and splits to
		// [""], and it is skipped without an error.
		if (cmdName.length() == 0) {
			return true;
		}
		
		Command cmdToRun = COMMANDS_WITH_HELP.get(cmdName);
		if (cmdToRun == null) {
			System.err.println("Unrecognized command '" + cmdName + "'");
			return true;
		}
		
		// The command receives a view without its own name, e.g. 'get /a b' passes ["/a", "b"].
		List<String> cmdArguments = arguments.subList(1, arguments.size());
		
		return cmdToRun.execute(context, cmdArguments);
	}
	
	private static void printStartupBanner() {
		System.out.println("Reflector distributed filesystem");
		System.out.println("miladex version " + Volume.class.getPackage().getImplementationVersion());
		System.out.println("CLI version " + Main.class.getPackage().getImplementationVersion());
		System.out.println("");
		System.out.println("Copyright (C) Jane Example, 2013. All rights reserved.");
		System.out.println();
		System.out.println("EXPERIMENTAL - USE AT YOUR OWN RISK");
		System.out.println("THIS SESSION IS TEMPORARY - DATA MAY NOT BE PERSISTED");
		System.out.println();
		System.out.println("Run 'help' for a list of available commands.");
	}

	private static void initVolumeBootstrap(CLIContext cliContext,
			CommandContext cmdContext) {
		System.out.println("Attempting to connect to Redis @ localhost:6379...");
		Jedis jedis = new Jedis("localhost", 6379, 0);
		try {
			// Any failure to connect, including runtime errors, is reported and leaves the
			// bootstrap unset, which main treats as fatal.
			jedis.connect();
		} catch (Throwable ex) {
			System.err.println("Unable to connect to Jedis: " + ex.getMessage());
			return;
		}
		System.out.println("Connected.");
		cmdContext.setJedis(jedis);
		
		Gson gson = new ReflectorGsonBuilder().buildConfiguredGson().create();
		
		// All four tables share the one Jedis connection and Gson instance and differ only in the
		// value type they deserialize.
		IDHT<SerializableInetSocketAddress> peerLocationTable =
				new RedisDHT<SerializableInetSocketAddress>(
						jedis, gson, SerializableInetSocketAddress.class);
		
		IDHT<UniquePeerIdentifier> blockAllocationTable =
				new RedisDHT<UniquePeerIdentifier>(jedis, gson,
						UniquePeerIdentifier.class);

		IDHT<IndexBlockRevisionRecord> revisionTable =
				new RedisDHT<IndexBlockRevisionRecord>(jedis, gson,
						IndexBlockRevisionRecord.class);
		
		IDHT<Peer> peersTable = new RedisDHT<Peer>(jedis, gson, Peer.class);
		
		// Peers are looked up under the SHA-1 hash of the string "peers" in the peers table.
		IPeerSource peerSource = new IDHTPeerSource(peersTable,
				Hash.compute(Hash.Algorithm.SHA1, "peers"));
		
		ClientConnectionManager ccm = ClientConnectionManager.createStandardClient();
		
		PeerAddressResolver par = new PeerAddressResolver(ccm, peerLocationTable);
		BlockNumberManager bnm = new BlockNumberManager();
		VolumeBootstrap volBootstrap = new VolumeBootstrap(par, peerSource,
				revisionTable, blockAllocationTable, bnm, cmdContext.getDeviceId());
		
		// Stored last, so main sees a non-null bootstrap only when construction reached this
		// point.
		cliContext.setCcm(ccm);
		cmdContext.setVolumeBootstrap(volBootstrap);
	}
}

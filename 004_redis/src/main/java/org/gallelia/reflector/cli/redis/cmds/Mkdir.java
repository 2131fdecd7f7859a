/*
 * Creates one directory on the mounted volume at the absolute path given as the first argument. It
 * waits for the operation to finish and reports any failure on standard error.
 */
package org.gallelia.reflector.cli.redis.cmds;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.gallelia.reflector.cli.redis.Command;
import org.gallelia.reflector.cli.redis.CommandContext;

public class Mkdir extends Command.SimpleCommand {

	@Override
	public void executeKeepRunning(CommandContext context, List<String> args) {
		if (context.getVolume() == null) {
			System.err.println("Volume must be initialized to create directory - did nothing.");
			return;
		}
		
		// With no argument the usage text goes to standard error and nothing is created.
		if (args.size() < 1) {
			System.err.println(getUsageString());
			return;
		}
		
		String remotePath = args.get(0);
		
		// A relative path such as 'a/b' is refused before the volume is touched.
		if (!remotePath.startsWith("/")) {
			System.err.println("Only absolute remote paths are supported at this time.");
			return;
		}
		
		try {
			// get() blocks until the volume finishes; its result is discarded and only a failure
			// is reported.
			context.getVolume().mkdir(remotePath).get();
		} catch (InterruptedException e) {
			System.err.println("Unable to create directory at location '" + remotePath + "'");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.err.println("Unable to create directory at location '" + remotePath + "'");
			e.printStackTrace();
		}
	}

	private String getUsageString() {
		return "Usage: mkdir path\n"
				+ "      path: Unix-style path to the directory to create.\n"
				+ "\n"
				+ "      The parent directory of the directory to create\n"
				+ "      must aleady exist.";
	}
	
	@Override
	public String getHelpString() {
		return new StringBuilder().append(getUsageString()).append("\n")
				.append("\n")
				.append("Creates a new directory at the specified location.")
				.toString();
	}

}

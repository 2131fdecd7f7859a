/*
 * Lists a remote directory of the mounted volume, one entry per line, and waits until the listing
 * arrives. It uses the first argument as the path, or the context's working directory when no
 * argument is given.
 */
package org.gallelia.reflector.cli.redis.cmds;

import com.google.common.base.Joiner;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.gallelia.reflector.cli.redis.Command;
import org.gallelia.reflector.cli.redis.CommandContext;

public class Ls extends Command.SimpleCommand {

	@Override
	public void executeKeepRunning(CommandContext context, List<String> args) {
		if (context.getVolume() == null) {
			System.err.println("Volume must be initialized in context - did nothing.");
			return;
		}
		
		String path;
		if (args.size() > 0) {
			path = args.get(0);
		} else {
			path = context.getWorkingDirectory();
		}
		
		// Relative paths are refused, e.g. 'docs' fails while '/docs' is listed; this also applies
		// to a working directory that does not start with '/'.
		if (!path.startsWith("/")) {
			System.err.println("Only absolute remote paths are supported at this time.");
			return;
		}
		
		try {
			List<String> contents = context.getVolume().ls(path).get();
			// An empty directory prints a single blank line, since joining no entries yields an
			// empty string.
			System.out.println(Joiner.on('\n').join(contents));
		} catch (InterruptedException e) {
			System.err.println("Unable to retrieve contents of '" + path + "':");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.err.println("Unable to retrieve contents of '" + path + "':");
			e.printStackTrace();
		}
	}

	@Override
	public String getHelpString() {
		return "Usage: ls [path]\n"
				+ "      path: A path to a directory in the remote\n"
				+ "            file system whose contents to list. This\n"
				+ "            path must exist, and must be a directory\n"
				+ "            for ls to succeed.\n"
				+ "\n"
				+ "            If no path is provided, the current working\n"
				+ "            directory of the CLI will be used instead.\n"
				+ "\n"
				+ "Lists the contents of a directory.";
	}

}

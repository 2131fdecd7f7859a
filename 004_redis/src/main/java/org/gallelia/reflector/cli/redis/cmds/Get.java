/*
 * Copies one file from the mounted remote volume to a new local file. It checks, in this order,
 * for a mounted volume, two arguments, an absent local target and an absolute remote path. It then
 * opens the remote file and waits for the result, reads only block 0, and creates the local file
 * to write those bytes into. Every failure prints a message and leaves the shell running.
 */
package org.gallelia.reflector.cli.redis.cmds;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.gallelia.miladex.filesystem.FileVersionHandle;
import org.gallelia.reflector.cli.redis.Command;
import org.gallelia.reflector.cli.redis.CommandContext;

public class Get extends Command.SimpleCommand {

	@Override
	public void executeKeepRunning(CommandContext context, List<String> args) {
		if (context.getVolume() == null) {
			System.err.println("Volume must be set in context to get file - did nothing.");
			return;
		}

		// Arguments are the remote path first, then the local path; any extra arguments are
		// ignored.
		if (args.size() < 2) {
			System.err.println(getUsageString());
			return;
		}
		
		String remotePath = args.get(0);
		String localPath = args.get(1);
		File fileToCreate = new File(localPath);
		// Checked before any remote work, so an existing local file is never overwritten.
		if (fileToCreate.exists()) {
			System.err.println("File already exists on local file system at" + localPath);
			return;
		}
		
		if (!remotePath.startsWith("/")) {
			System.err.println("Only absolute remote paths are supported at this time.");
			return;
		}
		
		FileVersionHandle remoteFileHandle;
		try {
			remoteFileHandle = context.getVolume().open(remotePath).get();
		} catch (InterruptedException e) {
			System.err.println("Could not open remote file:");
			e.printStackTrace();
			return;
		} catch (ExecutionException e) {
			System.err.println("Could not open remote file:");
			e.printStackTrace();
			return;
		}

		// A file with more than one block is still copied, but only block 0 is written, e.g. a
		// 3-block file yields just its first block.
		if (remoteFileHandle.getBlockCount() < 1) {
			System.err.println("Remote file is empty - did nothing.");
			return;
		} else if (remoteFileHandle.getBlockCount() > 1) {
			System.err.println("Warning - maximum block number of 1 supported; found " +
					remoteFileHandle.getBlockCount());
			System.err.println("Retrieved file may be truncated."
					+ remoteFileHandle.getBlockCount());
		}

		byte[] rawFileContents;
		try {
			rawFileContents = remoteFileHandle.readBlock(0).get();
		} catch (InterruptedException e) {
			System.err.println("Unable to retrieve file data:");
			e.printStackTrace();
			return;
		} catch (ExecutionException e) {
			System.err.println("Unable to retrieve file data:");
			e.printStackTrace();
			return;
		}
		
		try {
			// createNewFile checks again atomically, so a file that appeared after the earlier
			// exists check is still not overwritten.
			if (fileToCreate.createNewFile()) {
				Files.write(rawFileContents, fileToCreate);
			} else {
				System.err.println("File already exists on local file system at" + localPath);
			}
		} catch (IOException e) {
			System.err.println("Unable to write to local file:");
			e.printStackTrace();
		}
	}
	
	private String getUsageString() {
		return "Usage: get /remote/path/to/destination /local/path/to/file\n"
				+ "       The parent directory of the given destination path\n"
				+ "       must already exist.";
	}

	@Override
	public String getHelpString() {
		return new StringBuilder().append(getUsageString()).append("\n")
				.append("\n")
				.append("Retrieves a file from the filesystem and stores it at\n")
				.append("the specified location on this computer's local file system.")
				.toString();
	}

}

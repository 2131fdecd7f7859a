/*
 * Copies a local file of at most 1 MB into a new file on the context's remote volume, printing a
 * message to stderr and returning early on any failure. It checks the context and arguments,
 * validates and reads the local file, requires an absolute remote path, lists the parent directory
 * to reject a name that already exists, opens the remote path and writes all bytes as one appended
 * block. Each remote call blocks on its future with get().
 */
package org.gallelia.reflector.cli.redis.cmds;

import static java.lang.System.err;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.gallelia.miladex.filesystem.FileVersionHandle;
import org.gallelia.miladex.filesystem.Path;
import org.gallelia.reflector.cli.redis.Command;
import org.gallelia.reflector.cli.redis.CommandContext;

public class Put extends Command.SimpleCommand {
	/**
	 * 1024 * 1024, so a file of exactly 1048576 bytes is still accepted because the size check is
	 * strictly greater-than.
	 */
	private static final int MB_IN_BYTES = 1048576;

	@Override
	public void executeKeepRunning(CommandContext context, List<String> args) {
		if (context.getVolume() == null) {
			err.println("Volume must be set in context to put file - did nothing.");
			return;
		}
		if (args.size() < 2) {
			err.println(getUsageString());
			return;
		}
		// Only the first two arguments are used; any extra ones are ignored.
		String localPath = args.get(0);
		String remotePath = args.get(1);
		File fileToPut = new File(localPath);
		if (!fileToPut.exists()) {
			err.println(MessageFormat.format("File does not exist on local file system at {0}", localPath));
			return;
		}
		if (!fileToPut.isFile()) {
			err.println(MessageFormat.format("{0} on local file system is not a normal file", localPath));
			return;
		}
		if (fileToPut.length() > MB_IN_BYTES) {
			err.println(MessageFormat.format("Files larger than 1MB not supported yet", localPath));
			return;
		}
		byte[] rawFile;
		try {
			// The whole file is held in memory, so the size limit above also bounds this buffer.
			rawFile = Files.toByteArray(fileToPut);
		} catch (IOException e) {
			err.println(MessageFormat.format("Unable to load file: {0}", e.getMessage()));
			return;
		}
		
		Path remoteFilePath = new Path(remotePath);
		Path parentDirPath = remoteFilePath.getParentOrRoot();
		if (!remotePath.startsWith("/")) {
			err.println("Only absolute remote paths are supported at this time.");
			return;
		}
		// TODO: Check write permissions on containing dir
		try {
			// A clash is found by matching the bare file name against the parent's entries: for
			// /a/b.txt, the listing of /a must not contain "b.txt".
			List<String> listing = context.getVolume().ls(parentDirPath.asString()).get();
			if (listing.contains(remoteFilePath.getFileName())) {
				err.println("Unable to create file - remote path exists.");
				return;
			}
		} catch (InterruptedException e) {
			err.println("Unable to list remote parent directory:");
			e.printStackTrace();
			return;
		} catch (ExecutionException e) {
			err.println("Unable to list remote parent directory:");
			e.printStackTrace();
			return;
		}
		
		FileVersionHandle filehandle;
		try {
			// Reached only when the name was absent from the parent listing.
			filehandle = context.getVolume().open(remotePath).get();
		} catch (InterruptedException e) {
			err.println("Unable to open remote file:");
			e.printStackTrace();
			return;
		} catch (ExecutionException e) {
			err.println("Unable to open remote file:");
			e.printStackTrace();
			return;
		}
		// TODO: Take a volume lock on this file's metadata
		
		try {
			// Failures here print and fall through to the end of the method, since no step follows
			// the write.
			filehandle.appendBlock(rawFile).get();
		} catch (InterruptedException e) {
			err.println("Unable to store file contents:");
			e.printStackTrace();
		} catch (ExecutionException e) {
			err.println("Unable to store file contents:");
			e.printStackTrace();
		}
		// TODO: Drop volume lock
	}
	
	private String getUsageString() {
		return 
			"Usage: put /local/path/to/file /remote/path/to/destination\n" +
			"       The parent directory of the given destination path\n" +
			"       must already exist.";
	}

	@Override
	public String getHelpString() {
		return
			getUsageString() + "\n" + 
			"\n" + 
			"Stores the contents of the specified file on this\n" + 
			"computer's local file system into a new file at the\n" +
			"specified path on the remote file system.";
	}
}

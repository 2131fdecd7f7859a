/*
 * Mounts the volume named by the context's volume ID through its VolumeBootstrap and stores the
 * result as the context's volume, which the file commands require. Both the bootstrap and the
 * volume ID must be set first, and the call blocks until the volume is built. The conflict
 * resolver passed in throws on two-way directory and file conflicts. A failed build is printed,
 * and any previous volume stays in place.
 */
package org.gallelia.reflector.cli.redis.cmds;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.gallelia.miladex.filesystem.ReadOnlyFileVersionHandle;
import org.gallelia.miladex.filesystem.Volume;
import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.indexversioning.DefaultConflictResolvers;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver;
import org.gallelia.reflector.cli.redis.Command;
import org.gallelia.reflector.cli.redis.CommandContext;

public class MountVolume extends Command.SimpleCommand {
	/**
	 * Passed as the assumed peer availability; the help text quotes this value and the one below,
	 * so they must change together.
	 */
	private static final double ASSUMED_PEER_AVAILABILITY = 0.5;
	private static final double MIN_REQUIRED_AVAILABILITY = 0.74D;

	@Override
	public void executeKeepRunning(CommandContext context, List<String> args) {
		// Checked first because the bootstrap is absent whenever startup could not reach Redis.
		if (context.getVolumeBootstrap() == null) {
			System.err.println("VolumeBootstrap in context must not be null; did nothing.");
			return;
		}
		
		// Nothing in this command sets the ID, so it must already be in the context.
		if (context.getVolumeId() == null) {
			System.err.println("Volume ID in context must not be null; did nothing.");
			return;
		}
		
		// Two-way conflicts are rejected with an exception rather than resolved.
		ListenableFuture<Volume> futureVolume = context.getVolumeBootstrap().buildAssumedPeerUptimeVolume(
				context.getVolumeId(),
				MIN_REQUIRED_AVAILABILITY,
				ASSUMED_PEER_AVAILABILITY,
				DefaultConflictResolvers.buildDefaultResolver(
						new VersionConflictResolver() {
							@Override
							public DirectoryConflictResolution resolveDirectoryConflict(
									DirectoryIndexBlock versionA,
									DirectoryIndexBlock versionB,
									Optional<DirectoryIndexBlock> commonAncestor) {
								throw new UnsupportedOperationException("Two-way directory merge not yet supported.");
							}
	
							@Override
							public FileConflictResolution resolveFileConflict(
									ReadOnlyFileVersionHandle versionA,
									ReadOnlyFileVersionHandle versionB,
									Optional<ReadOnlyFileVersionHandle> commonAncestor,
									DirectoryIndexBlock parentDirectory, String fileName) {
								throw new UnsupportedOperationException("Intentionally not implemented");
							}
						}
				));
		try {
			context.setVolume(futureVolume.get());
		} catch (InterruptedException e) {
			System.err.println("Unable to create volume:");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.err.println("Unable to create volume:");
			e.printStackTrace();
		}
	}

	@Override
	public String getHelpString() {
		return "Usage: mountVolume\n"
				+ "\n"
				+ "Attempts to mount the volume specified by the identifier\n"
				+ "in the CLI's context. The volume will be mounted with a\n"
				+ "required availability of 0.74 and an assumed peer\n"
				+ "availability of 0.5.";
	}

}

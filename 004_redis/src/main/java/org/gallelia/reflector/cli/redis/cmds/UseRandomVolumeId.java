/*
 * Replaces the volume ID in the CLI context with a fresh random UUID, taking no arguments and
 * ignoring any that are given.
 */
package org.gallelia.reflector.cli.redis.cmds;

import java.util.List;
import java.util.UUID;

import org.gallelia.reflector.cli.redis.Command;
import org.gallelia.reflector.cli.redis.CommandContext;

public class UseRandomVolumeId extends Command.SimpleCommand {

	@Override
	public void executeKeepRunning(CommandContext context, List<String> args) {
		// A new ID is drawn on each call.
		context.setVolumeId(UUID.randomUUID());
	}

	@Override
	public String getHelpString() {
		return 
			"Usage: useRandomVolumeId\n" + 
			"\n" + 
			"Sets the volume ID in the CLI's context to a\n" + 
			"randomly-selected ID.";
	}
}

/*
 * Stops the shell: returning false from execute ends the read-eval loop and leaves the context
 * unchanged.
 */
package org.gallelia.reflector.cli.redis.cmds;

import java.util.List;

import org.gallelia.reflector.cli.redis.Command;
import org.gallelia.reflector.cli.redis.CommandContext;

public class Exit implements Command {

	@Override
	public boolean execute(CommandContext context, List<String> args) {
		return false;
	}

	@Override
	public String getHelpString() {
		return "Usage: exit\n"
				+ "\n"
				+ "Terminates this CLI session.";
	}

}

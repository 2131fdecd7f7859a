/*
 * Prints the context's toString form to standard output, showing the volume ID, device ID, volume
 * and working directory; arguments are ignored.
 */
package org.gallelia.reflector.cli.redis.cmds;

import java.util.List;

import org.gallelia.reflector.cli.redis.Command;
import org.gallelia.reflector.cli.redis.CommandContext;

public class PrintContext extends Command.SimpleCommand {

	@Override
	public void executeKeepRunning(CommandContext context, List<String> args) {
		System.out.println(context);
	}

	@Override
	public String getHelpString() {
		return "Usage: printContext\n"
				+ "\n"
				+ "Prints the current CLI context to the screen.";
	}

}

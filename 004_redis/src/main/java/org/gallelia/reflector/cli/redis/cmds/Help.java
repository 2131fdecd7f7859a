/*
 * Prints either a sorted list of the command names it was given or the help string of one named
 * command. Unknown names are reported on standard error.
 */
package org.gallelia.reflector.cli.redis.cmds;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gallelia.reflector.cli.redis.Command;
import org.gallelia.reflector.cli.redis.CommandContext;

public class Help extends Command.SimpleCommand {
	
	/**
	 * Fixed at construction; only commands in this map can be listed or described.
	 */
	private final ImmutableMap<String, Command> availableCommands;
	
	/**
	 * Allows the creator of the help command to inject known
	 * available commands to this command.
	 * 
	 * @param availableCommands the commands to list and describe
	 */
	public Help(ImmutableMap<String, Command> availableCommands) {
		this.availableCommands = availableCommands;
	}
	
	@Override
	public void executeKeepRunning(CommandContext context, List<String> args) {
		if (args.isEmpty()) {
			ArrayList<String> cmdNames = Lists.newArrayList(availableCommands.keySet());
			// Sorting is case-sensitive natural string order, e.g. 'printContext' comes before
			// 'put' because 'r' sorts before 'u'.
			Collections.sort(cmdNames);
			
			System.out.println("The following commands may be executed:");
			System.out.println();
			System.out.println(Joiner.on('\n').join(cmdNames));
			System.out.println();
			System.out.println("Run 'help commandName' for more information about a command.");
		} else {
			// Only the first argument is used; any further ones are ignored.
			String cmdName = args.get(0);
			Command cmd = availableCommands.get(cmdName);
			if (cmd != null) {
				System.out.println(cmd.getHelpString());
			} else {
				System.err.println("Unrecognized command: " + cmdName);
				System.err.println();
				System.err.println("For a list of available commands, try running 'help'");
			}
		}
	}

	@Override
	public String getHelpString() {
		return "Usage: help [commandName]\n" + 
		 "         commandName: The name of a command to display help \n" + 
		 "                      information for. If no name is provided,\n" + 
		 "                      a listing of all available commands will\n" + 
		 "                      be printed instead.";
	}
}

package org.gallelia.reflector.cli.redis;

import java.util.List;

/**
 * CLI commands are defined via implementations of this interface.
 */
public interface Command {
	/**
	 * Executes the command, inspecting and possibly changing the
	 * command context in the process.
	 * 
	 * @param context The current context in which the command is being executed
	 * @param args Command-specific arguments, excluding the command's name
	 * @return True to continue running the CLI, false to exit
	 */
	boolean execute(CommandContext context, List<String> args);
	
	/**
	 * Gets a help string for this command.
	 * 
	 * @return A help string specific to this command.
	 */
	String getHelpString();

	/**
	 * A helper command that does not have to explicitly deal with the possibility of termination.
	 */
	static abstract class SimpleCommand implements Command {
		/**
		 * Should perform the effects of this command.
		 * 
		 * @param context the context under which the command should be executed
		 * @param args the command's arguments
		 */
		public abstract void executeKeepRunning(CommandContext context, List<String> args);
		
		/**
		 * Always returns true after running, so a SimpleCommand can never end the session. Only a
		 * class implementing Command directly, such as Exit, can return false.
		 */
		@Override
		public boolean execute(CommandContext context, List<String> args) {
			executeKeepRunning(context, args);
			return true;
		}
	}
}

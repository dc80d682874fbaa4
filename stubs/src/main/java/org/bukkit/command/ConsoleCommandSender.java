/* Stand-in for Paper 1.21's org.bukkit.command.ConsoleCommandSender. */
package org.bukkit.command;

/** The server console as a sender. */
public interface ConsoleCommandSender extends CommandSender {
}

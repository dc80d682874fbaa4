/* Stand-in for Paper 1.21's org.bukkit.command.CommandSender (with Permissible's hasPermission). */
package org.bukkit.command;

/** Whoever can send commands and receive messages. */
public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}

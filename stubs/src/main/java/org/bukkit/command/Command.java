/* Stand-in for Paper 1.21's org.bukkit.command.Command: name, execute and tab completion. */
package org.bukkit.command;

import java.util.List;

/** A command the server knows. */
public abstract class Command {

    protected Command(String name) {
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}

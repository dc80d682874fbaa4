/* Stand-in for Paper 1.21's org.bukkit.command.PluginCommand: a plugin.yml command with executor and completer. */
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command a plug-in declared; it hands execution and completion to what the plug-in set. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here (protected in Bukkit) so the stand-in server, outside this package, can make it. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return owner.isEnabled() && executor != null && executor.onCommand(sender, this, commandLabel, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> offered = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return offered == null ? List.of() : offered;
    }
}

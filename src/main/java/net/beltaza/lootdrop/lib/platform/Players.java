/*
 * Helpers over the online players: running an action once per player through Scheduler.atEntity,
 * checking whether a sender can see a player, and listing visible player names that match a
 * case-insensitive prefix.
 */
package net.beltaza.lootdrop.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Players {
    private Players() {
        // Utility
    }

    public static void each(Plugin plugin, Consumer<Player> action) {
        // Iterates a copy, so the set of players is fixed when the call is made.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(plugin, player, () -> action.accept(player));
        }
    }

    public static boolean canSee(CommandSender viewer, Player target) {
        // Any sender that is not a player is treated as seeing every player.
        if (!(viewer instanceof Player player)) {
            return true;
        }
        return player.canSee(target);
    }

    public static List<String> visibleNames(CommandSender viewer) {
        return visibleNames(viewer, "");
    }

    public static List<String> visibleNames(CommandSender viewer, String prefix) {
        // A null prefix acts like an empty one and matches every name; both sides are lowercased
        // with Locale.ROOT, so a prefix of "St" matches "steve".
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!canSee(viewer, player)) {
                continue;
            }
            String name = player.getName();
            if (name.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                names.add(name);
            }
        }
        return names;
    }
}

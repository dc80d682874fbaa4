/*
 * Closes the plug-in's open menus, on reload and on disable.
 */
package net.beltaza.lootdrop.lib.gui;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.beltaza.lootdrop.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Menu housekeeping over all online players.
 */
public final class Menus {

    private Menus() {
    }

    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> test) {
        Consumer<Player> close = player -> {
            if (test.test(player.getOpenInventory().getTopInventory().getHolder())) {
                player.closeInventory();
            }
        };
        if (plugin.isEnabled()) {
            Players.each(plugin, close);
        } else {
            // In onDisable the schedulers refuse the plug-in's tasks, so close them right here.
            Bukkit.getOnlinePlayers().forEach(close);
        }
    }
}

/*
 * Keeps the plug-in's menus read-only: cancels every click and drag in them and any click on a
 * menu icon elsewhere, plays the menu click sound and hands clicks to the menu.
 */
package net.beltaza.lootdrop.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.lootdrop.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The one listener behind all menus of a plug-in.
 */
public final class MenuListener implements Listener {

    /** Each reload hands in a new Sounds; kept per plug-in, as the listener is made only once. */
    private static final Map<Plugin, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    public static void useSounds(Plugin plugin, Sounds sounds) {
        SOUNDS.put(plugin, sounds);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu) || !menu.isOwnedBy(plugin)) {
            if (isIcon(event.getCurrentItem())) {
                event.setCancelled(true);
            }
            return;
        }
        event.setCancelled(true);
        Sounds sounds = SOUNDS.get(plugin);
        if (sounds != null && menu.clickedTopInventory(event) && event.getWhoClicked() instanceof Player player) {
            sounds.play(player, "menu-click");
        }
        menu.onClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu && menu.isOwnedBy(plugin)) {
            event.setCancelled(true);
        }
    }

    private static boolean isIcon(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(Menu.ICON, PersistentDataType.BYTE);
    }
}

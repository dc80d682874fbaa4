/*
 * The base of the plug-in's chest menus: a menu is the holder of its own inventory, so
 * MenuListener can tell its clicks apart, and draws itself into it.
 */
package net.beltaza.lootdrop.lib.gui;

import net.beltaza.lootdrop.lib.platform.Scheduler;
import net.beltaza.lootdrop.lib.text.Placeholders;
import net.beltaza.lootdrop.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu shown to one player.
 */
public abstract class Menu implements InventoryHolder {

    /** Marks menu icons, so one that ends up outside its menu still cannot be taken. */
    static final NamespacedKey ICON = new NamespacedKey("sklootdrop", "menu-icon");

    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    public final void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(Placeholders.imMenue(title())));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws again into the open inventory; the title stays, as it cannot change in place. */
    protected final void refresh() {
        draw();
    }

    /** Runs the action after the click: an inventory may not be opened or closed inside one. */
    protected final void spaeter(Runnable action) {
        Scheduler.atEntity(JavaPlugin.getProvidingPlugin(getClass()), viewer, action);
    }

    protected final boolean clickedTopInventory(InventoryClickEvent event) {
        // Raw slots count the top inventory first; a click outside the window is negative.
        return event.getRawSlot() >= 0 && event.getRawSlot() < inventory.getSize();
    }

    /** True when this menu's class was loaded by that plug-in. */
    public final boolean isOwnedBy(Plugin plugin) {
        return getClass().getClassLoader() == plugin.getClass().getClassLoader();
    }

    public static ItemStack displayOnly(ItemStack icon) {
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(ICON, PersistentDataType.BYTE, (byte) 1);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    @Override
    public final Inventory getInventory() {
        return inventory;
    }
}

/*
 * Reads an item from a config section: material, amount, name and lore, with placeholders and
 * & colours. Used for loot items, crate and balloon items and menu items.
 */
package net.beltaza.lootdrop.lib.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.lootdrop.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Items from config sections.
 */
public final class Items {

    private Items() {
    }

    /** The item, or null (with a warning naming the material) when it cannot be an item. */
    public static ItemStack read(ConfigurationSection section, Logger log, Map<String, String> values) {
        String name = section.getString("material", "");
        // matchMaterial ignores case and a minecraft: prefix.
        Material material = name == null ? null : Material.matchMaterial(name.trim());
        if (material == null || !material.isItem() || material.isAir()) {
            log.warning("'" + name + "' is no item material.");
            return null;
        }
        ItemStack item = new ItemStack(material, Math.max(1, section.getInt("amount", 1)));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        String display = section.getString("name");
        if (display != null) {
            meta.setDisplayName(Text.item(Text.apply(display, values)));
        }
        List<String> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) {
            lore.add(Text.apply(line, values));
        }
        if (!lore.isEmpty()) {
            meta.setLore(Text.lore(lore));
        }
        item.setItemMeta(meta);
        return item;
    }
}

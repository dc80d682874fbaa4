/*
 * A menu's look from its YAML file: the layout picture (one character a slot, up to six rows of
 * nine), the title and filler symbol beside it, and under items: the item each symbol shows, with
 * an optional action (close, back, previous, next).
 */
package net.beltaza.lootdrop.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.lootdrop.lib.item.Items;
import net.beltaza.lootdrop.lib.text.Placeholders;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The configured layout and items of a menu.
 */
public final class MenuConfig {

    /** The layout picture, row after row, one symbol per slot. */
    public static final class Layout {

        private final String symbols;

        private Layout(String symbols) {
            this.symbols = symbols;
        }

        /** The slots that hold the symbol, in slot order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < symbols.length(); slot++) {
                if (symbols.charAt(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }
    }

    private final Layout layout;
    private final String title;
    private final char filler;
    private final Map<Character, ConfigurationSection> items;
    private final Logger log;

    private MenuConfig(Layout layout, String title, char filler, Map<Character, ConfigurationSection> items, Logger log) {
        this.layout = layout;
        this.title = title;
        this.filler = filler;
        this.items = items;
        this.log = log;
    }

    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger log) {
        // title and filler-symbol sit beside the layout, e.g. menu.title for menu.layout.
        String beside = layoutPath.substring(0, layoutPath.lastIndexOf('.') + 1);
        String fill = yaml.getString(beside + "filler-symbol", "#");
        char filler = fill == null || fill.isEmpty() ? '#' : fill.charAt(0);

        List<String> rows = yaml.getStringList(layoutPath);
        if (rows.isEmpty() || rows.size() > 6) {
            log.warning(layoutPath + " has " + rows.size() + " rows - a menu has 1 to 6.");
            rows = rows.isEmpty() ? List.of(String.valueOf(filler).repeat(9)) : rows.subList(0, 6);
        }
        StringBuilder symbols = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            String row = rows.get(i);
            if (row.length() != 9) {
                // Cut or padded with the filler, so the rows below keep their place.
                log.warning(layoutPath + "[" + i + "] '" + row + "' is not 9 characters long.");
                row = (row + String.valueOf(filler).repeat(9)).substring(0, 9);
            }
            symbols.append(row);
        }

        Map<Character, ConfigurationSection> items = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection item = section.getConfigurationSection(key);
                // Read once here, so a bad item is warned about on load and not on every draw.
                if (!key.isEmpty() && item != null && Items.read(item, log, Map.of()) != null) {
                    items.put(key.charAt(0), item);
                }
            }
        }
        return new MenuConfig(new Layout(symbols.toString()), yaml.getString(beside + "title", ""), filler, items, log);
    }

    public Layout layout() {
        return layout;
    }

    public char fillerSymbol() {
        return filler;
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.symbols.length() / 9;
    }

    /** Puts each symbol's item in its slots; the content symbol's slots are the menu's own. */
    public void render(Inventory inventory, Map<String, String> values, char contentSymbol) {
        for (int slot = 0; slot < layout.symbols.length() && slot < inventory.getSize(); slot++) {
            char symbol = layout.symbols.charAt(slot);
            if (symbol != contentSymbol) {
                inventory.setItem(slot, icon(symbol, values));
            }
        }
    }

    private ItemStack icon(char symbol, Map<String, String> values) {
        ConfigurationSection item = items.get(symbol);
        ItemStack icon = item == null ? null : Items.read(item, log, values);
        if (icon == null) {
            return null;
        }
        // Layout items are menu texts too, so PlaceholderAPI fills them like the menus' own icons.
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                meta.setDisplayName(Placeholders.imMenue(meta.getDisplayName()));
            }
            if (meta.hasLore()) {
                meta.setLore(Placeholders.imMenue(meta.getLore()));
            }
            icon.setItemMeta(meta);
        }
        return Menu.displayOnly(icon);
    }

    /** The action of the item at the slot, or null. */
    public String actionAt(int slot) {
        ConfigurationSection item = slot < 0 || slot >= layout.symbols.length() ? null
                : items.get(layout.symbols.charAt(slot));
        return item == null ? null : item.getString("action");
    }

    /** Shows the filler where previous (first page) or next (last page) would lead nowhere. */
    public void paging(Inventory inventory, int page, int pages) {
        for (int slot = 0; slot < layout.symbols.length() && slot < inventory.getSize(); slot++) {
            String action = actionAt(slot);
            if ("previous".equals(action) && page <= 0 || "next".equals(action) && page >= pages - 1) {
                inventory.setItem(slot, icon(filler, Map.of()));
            }
        }
    }
}

/*
 * Lists a drop type's loot table entries over pages, one entry per content slot of the loot menu
 * file, showing chance, weight and contents on each icon. The current page lives in this instance:
 * draw() clamps it, and the previous and next actions change it and redraw through refresh().
 * Every draw looks the table up again by type.loot, so a missing table yields a single empty page
 * and a shrunk table pulls the page back into range.
 */
package net.beltaza.lootdrop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.lootdrop.lib.economy.EconomyHook;
import net.beltaza.lootdrop.lib.gui.Menu;
import net.beltaza.lootdrop.lib.text.Placeholders;
import net.beltaza.lootdrop.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * What a drop type holds, listed over as many pages as it needs. Item entries
 * show their item, money and command entries a configured icon.
 */
final class LootMenu extends Menu {

    private final LootDropPlugin plugin;
    private final MenuFile file;
    private final DropType type;
    private int page;

    LootMenu(Player viewer, LootDropPlugin plugin, DropType type, int page) {
        super(viewer);
        this.plugin = plugin;
        this.type = type;
        // Negative pages are raised to 0 here; pages that are too high are pulled down in draw().
        this.page = Math.max(0, page);
        this.file = plugin.lootMenu();
    }

    private LootTable table() {
        return plugin.table(type.loot);
    }

    private int pages() {
        LootTable table = table();
        int perPage = Math.max(1, file.contentSlots().size());
        int entries = table == null ? 0 : table.entries().size();
        // Rounds up and never returns less than 1: 20 entries over 9 slots give 3 pages, and 0
        // entries give 1.
        return Math.max(1, (entries + perPage - 1) / perPage);
    }

    private Map<String, String> values() {
        Map<String, String> values = plugin.typeValues(type, System.currentTimeMillis());
        LootTable table = table();
        // Pages are counted from 0 internally and shown to players from 1.
        values.put("page", String.valueOf(page + 1));
        values.put("pages", String.valueOf(pages()));
        values.put("rolls", table == null ? "0" : table.rolls.text());
        values.put("entries", table == null ? "0" : String.valueOf(table.entries().size()));
        values.put("unique", plugin.text(
                table != null && table.unique ? "unique-yes" : "unique-no", Map.of()));
        return values;
    }

    @Override
    protected String title() {
        return Text.apply(file.title(), values());
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        // Clamped before values() is called, so %page% never names a page past the last.
        page = Math.min(page, pages() - 1);
        Map<String, String> values = values();
        file.config().render(getInventory(), values, file.contentSymbol());

        List<Integer> slots = file.contentSlots();
        LootTable table = table();
        List<LootTable.Entry> entries = table == null ? List.of() : table.entries();
        int perPage = slots.size();
        for (int i = 0; i < perPage; i++) {
            int slot = slots.get(i);
            if (slot < 0 || slot >= getInventory().getSize()) {
                continue;
            }
            // The entry index runs on across pages: with 9 slots, slot 0 of the second page shows
            // entry 9. Slots past the last entry are emptied.
            int index = page * perPage + i;
            getInventory().setItem(slot, index < entries.size()
                    ? icon(table, entries.get(index)) : null);
        }
        // Paging receives the clamped page and the current page count.
        file.config().paging(getInventory(), page, pages());
    }

    private ItemStack icon(LootTable table, LootTable.Entry entry) {
        ConfigurationSection shape = file.yaml().getConfigurationSection("entry");

        Map<String, String> values = new HashMap<>();
        values.put("drop", type.name);
        // %percent% is the entry's share from table.chance, given as a fraction and turned into a
        // percentage by percent().
        values.put("percent", percent(table.chance(entry)));
        // The weight is printed without trailing zeros, so 2.50 shows as 2.5 and 3.0 as 3.
        values.put("weight", BigDecimal.valueOf(entry.weight)
                .stripTrailingZeros().toPlainString());

        // the entry's own icon, else its first item, else a money or command icon
        String name = entry.name;
        ItemStack icon;
        if (entry.icon != null) {
            icon = new ItemStack(entry.icon);
        } else if (!entry.items.isEmpty()) {
            // The first item is cloned and set to 1, so the icon neither changes the template nor
            // shows a stack count.
            icon = entry.items.get(0).item().clone();
            icon.setAmount(1);
        } else if (entry.money.positive()) {
            icon = new ItemStack(material(shape, "money-icon", Material.GOLD_INGOT));
        } else {
            icon = new ItemStack(material(shape, "command-icon", Material.PAPER));
        }

        // An entry without a name of its own is named after its first item, then its money, then
        // its first description line, then its id, whichever comes first.
        if (name == null || name.isEmpty()) {
            if (!entry.items.isEmpty()) {
                name = "&f" + Drops.itemName(entry.items.get(0).item());
            } else if (entry.money.positive()) {
                name = Text.apply(shape == null ? "$%money%"
                        : shape.getString("money", "$%money%"),
                        Map.of("money", money(entry.money)));
            } else if (!entry.description.isEmpty()) {
                name = entry.description.get(0);
            } else {
                name = "&f" + entry.id;
            }
        }
        values.put("name", name);

        ItemMeta meta = icon.getItemMeta();
        if (meta == null) {
            return icon;
        }
        meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(
                shape == null ? "%name%" : shape.getString("name", "%name%"), values))));

        List<String> lore = new ArrayList<>();
        List<String> lines = shape == null ? List.of("%contents%", "%chance%")
                : shape.getStringList("lore");
        for (String raw : lines) {
            String line = raw.trim();
            if (line.equals("%contents%")) {
                lore.addAll(contents(shape, entry));
            } else if (line.equals("%chance%")) {
                // Entries marked always use the always text instead of the chance text.
                String key = entry.always ? "always" : "chance";
                lore.add(Text.apply(
                        shape == null ? "%percent%%" : shape.getString(key, ""), values));
            } else {
                lore.add(Text.apply(raw, values));
            }
        }
        meta.setLore(Text.lore(Placeholders.imMenue(lore)));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES,
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        icon.setItemMeta(meta);
        return Menu.displayOnly(icon);
    }

    /** What an entry turns out to be, written out for the player. */
    private List<String> contents(ConfigurationSection shape, LootTable.Entry entry) {
        List<String> lines = new ArrayList<>();
        // Writes one line per item template with its amount range text, then one money line if the
        // entry pays money, then the description lines unchanged.
        String item = shape == null ? "&f%amount%x %item%" : shape.getString("item", "&f%amount%x %item%");
        for (LootTable.ItemTemplate part : entry.items) {
            lines.add(Text.apply(item, Map.of(
                    "amount", part.amount().text(),
                    "item", Drops.itemName(part.item()))));
        }
        if (entry.money.positive()) {
            lines.add(Text.apply(shape == null ? "$%money%"
                    : shape.getString("money", "$%money%"),
                    Map.of("money", money(entry.money))));
        }
        lines.addAll(entry.description);
        return lines;
    }

    private static String money(Range range) {
        // A fixed range prints one amount; otherwise it prints min - max.
        return range.fixed() ? EconomyHook.format(range.min())
                : EconomyHook.format(range.min()) + " - " + EconomyHook.format(range.max());
    }

    private static String percent(double fraction) {
        double value = fraction * 100;
        // entries below 1% keep two decimals, the rest one
        int scale = value >= 1 ? 1 : 2;
        return BigDecimal.valueOf(value).setScale(scale,
                RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static Material material(ConfigurationSection shape, String path, Material fallback) {
        if (shape == null) {
            return fallback;
        }
        // Unknown names, non-item materials and air all fall back, so the icon is always a
        // showable item.
        Material material = Material.matchMaterial(
                shape.getString(path, fallback.name()).trim().toUpperCase(Locale.ROOT));
        return material == null || !material.isItem() || material.isAir() ? fallback : material;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        String action = file.config().actionAt(event.getSlot());
        if (action == null) {
            return;
        }
        switch (action) {
            case "previous" -> {
                // Bounds are checked here, so previous on the first page and next on the last page
                // do nothing.
                if (page > 0) {
                    page--;
                    refresh();
                }
            }
            case "next" -> {
                if (page < pages() - 1) {
                    page++;
                    refresh();
                }
            }
            // A new DropsMenu is built and opened through spaeter; this menu keeps no link to the
            // one it came from.
            case "back" -> spaeter(() -> new DropsMenu(viewer, plugin).open());
            case "close" -> spaeter(viewer::closeInventory);
            default -> {
            }
        }
    }
}

/*
 * Fills a menu with one icon per drop type, laid out over the content slots named in the drops
 * menu file, and opens that type's loot menu when an icon is clicked. draw() renders the file's
 * layout, then places the icons and records in typeAt which slot holds which type. onClick reads
 * that map back, so it only routes clicks on slots that the last draw() set up. Each icon reflects
 * the drops of its type that are not yet done, in the order plugin.drops().sorted() gives them.
 */
package net.beltaza.lootdrop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.lootdrop.lib.gui.Menu;
import net.beltaza.lootdrop.lib.text.Placeholders;
import net.beltaza.lootdrop.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The menu of drop types: one item per drop type. Click it to look at its loot. */
final class DropsMenu extends Menu {

    private final LootDropPlugin plugin;
    private final MenuFile file;
    /**
     * Maps each slot to the drop type placed there by the last draw(). It is cleared at the start
     * of every draw, so a slot that no longer holds an icon stops opening a loot menu.
     */
    private final Map<Integer, DropType> typeAt = new HashMap<>();

    DropsMenu(Player viewer, LootDropPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.dropsMenu();
    }

    @Override
    protected String title() {
        return Text.apply(file.title(), plugin.menuValues());
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        Map<String, String> values = plugin.menuValues();
        file.config().render(getInventory(), values, file.contentSymbol());
        typeAt.clear();

        List<Integer> slots = file.contentSlots();
        List<DropType> types = new ArrayList<>(plugin.types());
        // Content slots and types are paired by index. With 5 slots and 3 types, the first 3 slots
        // get icons and the last 2 are emptied; types beyond the slot count are not shown at all.
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            // Slots outside the inventory are skipped instead of being passed to setItem.
            if (slot < 0 || slot >= getInventory().getSize()) {
                continue;
            }
            if (i >= types.size()) {
                getInventory().setItem(slot, null);
                continue;
            }
            DropType type = types.get(i);
            getInventory().setItem(slot, icon(type));
            typeAt.put(slot, type);
        }
    }

    private ItemStack icon(DropType type) {
        ConfigurationSection entry = file.yaml().getConfigurationSection("drop");
        long now = System.currentTimeMillis();

        List<Drop> running = new ArrayList<>();
        // Running drops of this type are gathered in the order sorted() returns them, which is the
        // order their status lines appear in.
        for (Drop drop : plugin.drops().sorted()) {
            if (drop.type.id.equals(type.id) && !drop.done()) {
                running.add(drop);
            }
        }

        Map<String, String> values = plugin.typeValues(type, now);
        ItemStack icon = new ItemStack(type.icon);
        ItemMeta meta = icon.getItemMeta();
        if (meta == null) {
            return icon;
        }

        meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(
                entry == null ? "%drop%" : entry.getString("name", "%drop%"), values))));

        List<String> lore = new ArrayList<>();
        // Without a drop section in the file, fixed defaults apply. With a section that lacks
        // status-none, an empty lore line is added instead of the dash.
        List<String> lines = entry == null ? List.of("%status%") : entry.getStringList("lore");
        int maxLines = entry == null ? 3 : Math.max(1, entry.getInt("max-lines", 3));
        for (String raw : lines) {
            // A line that is only %status% is replaced by the status lines rather than being
            // filled in with values.
            if (raw.trim().equals("%status%")) {
                if (running.isEmpty()) {
                    lore.add(Text.apply(
                            entry == null ? "&7-" : entry.getString("status-none", ""), values));
                    continue;
                }
                for (int i = 0; i < running.size() && i < maxLines; i++) {
                    lore.add(Text.apply(
                            entry == null ? "%state%" : entry.getString("status-running", ""),
                            plugin.drops().values(running.get(i), now)));
                }
                continue;
            }
            lore.add(Text.apply(raw, values));
        }
        meta.setLore(Text.lore(Placeholders.imMenue(lore)));

        // The enchantment only adds the glint; HIDE_ENCHANTS below keeps it out of the tooltip.
        if (!running.isEmpty()
                && (entry == null || entry.getBoolean("glow-when-running", true))) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES,
                ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        icon.setItemMeta(meta);
        return Menu.displayOnly(icon);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        // Icon slots are checked before layout actions, so an icon on a slot that also carries a
        // close action opens the loot menu.
        DropType type = typeAt.get(event.getSlot());
        if (type != null) {
            // The loot menu starts at page 0 and is opened through spaeter rather than directly
            // inside the click handler.
            spaeter(() -> new LootMenu(viewer, plugin, type, 0).open());
            return;
        }
        if ("close".equals(file.config().actionAt(event.getSlot()))) {
            spaeter(viewer::closeInventory);
        }
    }
}

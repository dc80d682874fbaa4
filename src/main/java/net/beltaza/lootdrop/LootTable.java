/*
 * Reads loot tables from the `tables:` section of a YAML config and rolls prizes from them.
 * readAll walks each table, read sorts its entries into the guaranteed and the weighted lists, and
 * readEntry checks one entry, dropping any that could never be drawn or that gives nothing. A
 * table does not change after construction, and roll works on its own copy of the drawn list on
 * every call. roll gathers the guaranteed entries plus a number of weighted picks, then expands
 * them into item stacks, a money total, commands and description lines.
 */
package net.beltaza.lootdrop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import net.beltaza.lootdrop.lib.item.Items;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * A drop's contents.
 *
 * <p>Contents are <b>entries</b>: an entry owns its items, money and commands,
 * and carries its own weight. Entries are either drawn by weight or marked
 * {@code always} and given on every roll.
 *
 * <p>Two drawn entries of weight 3 and 1 show 75% and 25%, because the
 * displayed chance is derived from the weights of all drawn entries.
 */
final class LootTable {

    /** One prize entry. */
    static final class Entry {
        /** The key this entry is stored under in the config. */
        final String id;
        /** Relative weight. 0 for a guaranteed entry, which is not drawn at all. */
        final double weight;
        /** Whether this entry is part of every roll, on top of the weighted draws. */
        final boolean always;
        /** Item templates. Each is split into stacks on a roll (see {@link #split}). */
        final List<ItemTemplate> items;
        /** Money the entry pays out. */
        final Range money;
        /** Console commands without the leading slash. */
        final List<String> commands;
        /**
         * The lines shown to whoever opens this drop, describing what it hands out
         * beyond the items.
         *
         * <p>Kept apart from {@link #items}, which are handed out as real stacks.
         */
        final List<String> description;
        /** Optional display name. */
        final String name;
        /** Icon override for the menu, or null to pick one from the contents. */
        final Material icon;

        /**
         * Stores the lists as given, without copying. readEntry passes in immutable copies, and a
         * guaranteed entry arrives with its weight forced to 0.
         */
        Entry(String id, double weight, boolean always, List<ItemTemplate> items, Range money,
              List<String> commands, List<String> description, String name, Material icon) {
            this.id = id;
            this.weight = weight;
            this.always = always;
            this.items = items;
            this.money = money;
            this.commands = commands;
            this.description = description;
            this.name = name;
            this.icon = icon;
        }
    }

    /** A single-item stack template plus how many of it a roll pays out. */
    record ItemTemplate(ItemStack item, Range amount) {}

    /** What one roll produced. Never mutated after it is returned. */
    record Loot(List<ItemStack> items, double money, List<String> commands, List<String> lines) {
        /**
         * A shared zero-valued result with immutable empty lists.
         */
        static final Loot EMPTY = new Loot(List.of(), 0, List.of(), List.of());

        boolean empty() {
            // The negated comparison counts zero, negative and NaN money all as nothing paid.
            return items.isEmpty() && !(money > 0) && commands.isEmpty() && lines.isEmpty();
        }
    }

    /**
     * The table key as written in the config; readAll stores the table under a lowercased copy of
     * it.
     */
    final String id;
    /**
     * How many weighted picks a roll makes. It is rolled afresh on each roll and defaults to one.
     */
    final Range rolls;
    /**
     * When true, an entry drawn once leaves the bag for the rest of that roll, so a roll holds at
     * most one copy of each drawn entry.
     */
    final boolean unique;
    /** Entries drawn by weight. Their chance is weight / totalWeight. */
    final List<Entry> drawn;
    /** Entries that are in every roll. Their chance is always 1.0. */
    final List<Entry> always;
    /**
     * The sum of the drawn entries' weights, fixed at construction; weights 3 and 1 give 4.
     */
    final double totalWeight;

    private LootTable(String id, Range rolls, boolean unique, List<Entry> drawn, List<Entry> always) {
        this.id = id;
        this.rolls = rolls;
        this.unique = unique;
        // Immutable copies, so later changes to the caller's lists don't reach the table.
        this.drawn = List.copyOf(drawn);
        this.always = List.copyOf(always);
        double total = 0;
        for (Entry entry : drawn) {
            total += entry.weight;
        }
        this.totalWeight = total;
    }

    /** Every entry there is, guaranteed ones first. */
    List<Entry> entries() {
        // A new mutable list on every call, so callers may change it without touching the table.
        List<Entry> all = new ArrayList<>(always);
        all.addAll(drawn);
        return all;
    }

    /**
     * The chance behind an entry's displayed percentage, from the real weights.
     *
     * <p>Guaranteed entries always report 100%.
     */
    double chance(Entry entry) {
        if (entry.always) {
            return 1;
        }
        // With weights 3 and 1, the first entry gets 3 / 4 = 0.75. A table with no drawn entries
        // has a total of 0, and any entry then reports 0 instead of dividing by zero.
        return totalWeight > 0 ? entry.weight / totalWeight : 0;
    }

    static Map<String, LootTable> readAll(YamlConfiguration yaml, Logger logger) {
        // LinkedHashMap keeps the tables in the order the file lists them.
        Map<String, LootTable> out = new LinkedHashMap<>();
        ConfigurationSection tables = yaml.getConfigurationSection("tables");
        // A missing section is logged once and gives an empty map rather than failing the load.
        if (tables == null) {
            logger.warning("loot.yml has no `tables:` section - every drop would be empty.");
            return out;
        }
        // getKeys(false) yields only the direct children, which are the table ids.
        for (String id : tables.getKeys(false)) {
            ConfigurationSection section = tables.getConfigurationSection(id);
            // A key that holds a plain value instead of a section is skipped without a warning.
            if (section == null) {
                continue;
            }
            // Ids are lowercased so lookups ignore case. Two ids that differ only in case end up
            // as one, and the later one replaces the earlier.
            out.put(id.toLowerCase(Locale.ROOT), read(id, section, logger));
        }
        return out;
    }

    private static LootTable read(String id, ConfigurationSection section, Logger logger) {
        // rolls may be a number or text such as "1-3"; anything unparsable falls back to one pick.
        Range rolls = Range.parse(section.get("rolls"), Range.ONE);
        // unique defaults to true, so by default a roll never hands out the same drawn entry
        // twice.
        boolean unique = section.getBoolean("unique", true);

        List<Entry> drawn = new ArrayList<>();
        List<Entry> always = new ArrayList<>();
        ConfigurationSection entries = section.getConfigurationSection("entries");
        if (entries == null) {
            logger.warning("loot.yml tables." + id + " has no `entries:` - this table is empty.");
        } else {
            for (String key : entries.getKeys(false)) {
                ConfigurationSection node = entries.getConfigurationSection(key);
                if (node == null) {
                    continue;
                }
                // readEntry has already logged why it returned null, so a rejected entry is simply
                // left out here.
                Entry entry = readEntry(id, key, node, logger);
                if (entry == null) {
                    continue;
                }
                (entry.always ? always : drawn).add(entry);
            }
        }

        // This is only a warning: the table is still built and simply rolls nothing.
        if (drawn.isEmpty() && always.isEmpty()) {
            logger.warning("loot.yml tables." + id + " holds no usable entry - a drop with it is empty.");
        }
        return new LootTable(id, rolls, unique, drawn, always);
    }

    private static Entry readEntry(String table, String key, ConfigurationSection node, Logger logger) {
        // A prefix naming the exact config path, used in every warning about this entry.
        String where = "loot.yml tables." + table + ".entries." + key;

        boolean always = node.getBoolean("always", false);
        // A missing weight counts as 1, so entries without a weight share draws evenly.
        double weight = node.getDouble("weight", 1);
        // The negated comparison also rejects NaN, since NaN > 0 is false. Guaranteed entries skip
        // this check because their weight is replaced with 0.
        if (!always && (!(weight > 0) || !Double.isFinite(weight))) {
            // A weightless entry sits in no draw, so nothing can ever give it.
            logger.warning(where + ": weight " + node.get("weight") + " can never be drawn - skipped.");
            return null;
        }

        // The amount is taken out as a range; the item itself is read as a single piece.
        List<ItemTemplate> items = new ArrayList<>();
        for (Map<?, ?> raw : node.getMapList("items")) {
            // Each list element is a raw map. Wrapping it in a throwaway section lets the item
            // reader use the usual section API.
            ConfigurationSection itemNode = new MemoryConfiguration().createSection("item", raw);
            Object amount = itemNode.get("amount");
            // Overwriting amount with 1 makes the template a single item; the real count lives in
            // the Range built from the saved value.
            itemNode.set("amount", 1);
            ItemStack item = Items.read(itemNode, logger, Map.of());
            if (item == null) {
                logger.warning(where + ": an item could not be read and was left out.");
                continue;
            }
            // The saved amount may be absent (one), a number, or text like "2-5". A negative
            // number clamps to 0 and is then rejected below.
            Range count = Range.parse(amount, Range.ONE);
            // positive() checks only the maximum, so "0-3" is kept and may roll zero items, while
            // "0" is dropped.
            if (!count.positive()) {
                logger.warning(where + ": item amount " + amount + " is 0 - left out.");
                continue;
            }
            items.add(new ItemTemplate(item, count));
        }

        // Money defaults to ZERO, which positive() reports as false.
        Range money = Range.parse(node.get("money"), Range.ZERO);

        List<String> commands = new ArrayList<>();
        for (String command : node.getStringList("commands")) {
            String clean = command.trim();
            // Trimming first means " /give" also loses its slash. Only one slash is removed, so
            // "//cmd" keeps the second one, and a lone "/" becomes empty and is dropped.
            if (clean.startsWith("/")) {
                clean = clean.substring(1);
            }
            if (!clean.isEmpty()) {
                commands.add(clean);
            }
        }

        // An immutable copy. Description lines are shown as they are and do not count as something
        // the entry gives.
        List<String> description = List.copyOf(node.getStringList("description"));

        // An entry with only a description or a name gives nothing and is rejected.
        if (items.isEmpty() && !money.positive() && commands.isEmpty()) {
            logger.warning(where + ": gives no item, no money and no command - skipped.");
            return null;
        }
        // This is only informational; the entry is still kept.
        if (!commands.isEmpty() && description.isEmpty()) {
            // Without a description the opener is not told what the command gave.
            logger.info(where + ": runs a command but has no `description:` - the opener is not told what it gave.");
        }

        Material icon = null;
        // A blank or missing icon leaves icon null, and the menu chooses one from the contents.
        String iconName = node.getString("icon", "");
        if (iconName != null && !iconName.isBlank()) {
            // The name is trimmed and upper-cased before matching, so " diamond " matches DIAMOND.
            icon = Material.matchMaterial(iconName.trim().toUpperCase(Locale.ROOT));
            // Materials that exist but cannot be held as an item, and air, are rejected just like
            // unknown names.
            if (icon == null || !icon.isItem() || icon.isAir()) {
                logger.warning(where + ": icon '" + iconName + "' is not an item - the menu picks one itself.");
                icon = null;
            }
        }

        // Guaranteed entries are stored with weight 0 whatever the config said, so they never add
        // to totalWeight.
        return new Entry(key, always ? 0 : weight, always, List.copyOf(items), money,
                List.copyOf(commands), description, node.getString("name", ""), icon);
    }

    /** Rolls a prize with the given {@link Random}. */
    Loot roll(Random random) {
        // Guaranteed entries go first, so their items, commands and lines lead the output.
        List<Entry> output = new ArrayList<>(always);
        // A fresh count on each roll; with rolls "1-3" it is 1, 2 or 3.
        int picking = rolls.rollInt(random);

        // A per-call copy, so removing picked entries never changes the table itself.
        List<Entry> bag = new ArrayList<>(drawn);
        double remaining = totalWeight;
        // The bag check stops early once every entry is taken: a unique table with two drawn
        // entries and rolls 5 yields only two picks.
        for (int i = 0; i < picking && !bag.isEmpty(); i++) {
            Entry picked = pick(bag, remaining, random);
            output.add(picked);
            // Without unique, the bag and remaining stay whole, so the same entry may be picked on
            // several rolls and its contents paid several times.
            if (unique) {
                // Removing from the bag and from the weight together keeps the
                // remaining draws proportional to the weights left.
                bag.remove(picked);
                remaining -= picked.weight;
            }
        }

        List<ItemStack> items = new ArrayList<>();
        double money = 0;
        List<String> commands = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        for (Entry entry : output) {
            for (ItemTemplate template : entry.items) {
                // Every template rolls its own count on each pick, so the same entry picked twice
                // may give different amounts.
                split(template.item(), template.amount().rollInt(random), items);
            }
            // A zero range is skipped, leaving money untouched.
            if (entry.money.positive()) {
                money += entry.money.roll(random);
            }
            // Commands keep pick order, and an entry picked twice contributes its commands twice.
            commands.addAll(entry.commands);
            // Every line the entry holds is surfaced, in the order the table wrote them.
            lines.addAll(entry.description);
        }
        // Truncates the total to cents. The tiny offset keeps a value a hair below a whole cent
        // from losing it: 0.29 * 100 is 28.999999999999996 in double, which the offset lifts past
        // 29 before flooring. 12.345 gives 1234.5, which floors to 12.34.
        return new Loot(Collections.unmodifiableList(items), Math.floor(money * 100 + 1.0E-6) / 100,
                Collections.unmodifiableList(commands), Collections.unmodifiableList(lines));
    }

    /**
     * Draws one entry. {@code remaining} is the weight left in the bag, passed in
     * rather than summed here.
     */
    private static Entry pick(List<Entry> bag, double remaining, Random random) {
        // cut is uniform in [0, remaining), and walking the bag subtracts each weight until cut
        // goes negative. With weights 3 and 1 and nextDouble 0.8, cut is 3.2: 0.2 is left after
        // the first entry and -0.8 after the second, so the second entry wins.
        double cut = random.nextDouble() * remaining;
        for (Entry entry : bag) {
            cut -= entry.weight;
            if (cut < 0) {
                return entry;
            }
        }
        // Float rounding can leave a sliver of cut unspent; fall back to the last entry.
        return bag.get(bag.size() - 1);
    }

    /** Splits count items into stacks no larger than the material allows. */
    private static void split(ItemStack item, int count, List<ItemStack> out) {
        int remaining = count;
        // Math.max guards against a reported max stack size of 0 or less, which would otherwise
        // loop forever. 150 items with a max of 64 give stacks of 64, 64 and 22; a count of 0 adds
        // nothing.
        int stack = Math.max(1, item.getMaxStackSize());
        while (remaining > 0) {
            // Each stack is a separate clone, so the template item itself is never changed.
            ItemStack next = item.clone();
            next.setAmount(Math.min(stack, remaining));
            remaining -= next.getAmount();
            out.add(next);
        }
    }
}

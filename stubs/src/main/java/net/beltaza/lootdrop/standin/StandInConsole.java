/*
 * The stand-in server's console verbs: players joining, quitting, typing commands, completing
 * them, moving, clicking menus and entities; looking at menus, inventories and entities; setting
 * blocks, summoning a tagged display, unloading and loading chunks; placeholders, balances and
 * waiting. Any other line runs as a command of the console. A wrong player, number or entity is
 * answered with one line and the console goes on.
 */
package net.beltaza.lootdrop.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The verbs, each run on the main thread but {@code wait}:
 * {@code join <player> [op]}, {@code quit <player>}, {@code as <player> <command>},
 * {@code tab <player> <partial command>}, {@code tp <player> <x> <y> <z> [world]}, {@code menu <player>},
 * {@code click <player> <slot>}, {@code inv <player>}, {@code entities}, {@code use <player> <entity-id>},
 * {@code hit <player> <entity-id>}, {@code setblock <x> <y> <z> <material> [world]},
 * {@code summon <x> <y> <z> <tag> [world]}, {@code unload <cx> <cz> [world]}, {@code load <cx> <cz> [world]},
 * {@code papi <player> <text>}, {@code balance <player>}, {@code wait <seconds>}. Empty lines and lines
 * starting with # are skipped.
 */
final class StandInConsole {

    /** A wrong input, answered with its message. */
    private static final class Wrong extends RuntimeException {
        Wrong(String message) {
            super(message, null, false, false);
        }
    }

    /** Minecraft's give, so loot commands such as "give %player% minecraft:diamond 2" run. */
    static final class Give extends Command {
        private final StandInServer server;

        Give(StandInServer server) {
            super("give");
            this.server = server;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // The target is an online player's exact name in any case. Unlike vanilla give, target
            // selectors such as @p are not understood.
            StandInPlayer player = args.length < 2 ? null : server.online.get(args[0].toLowerCase(Locale.ROOT));
            Material type = args.length < 2 ? null : Material.matchMaterial(args[1].replaceFirst("^minecraft:", ""));
            // A missing amount means 1. A third word that is not one to four digits becomes 0 and
            // prints the usage, so "give Alex bread two" is refused with this stub's usage line
            // rather than vanilla's error.
            int amount = args.length > 2 && args[2].matches("\\d{1,4}") ? Integer.parseInt(args[2]) : args.length > 2 ? 0 : 1;
            if (player == null || type == null || !type.isItem() || amount < 1) {
                sender.sendMessage("Usage: give <online player> <item> [amount]");
                return true;
            }
            for (ItemStack left : player.getInventory().addItem(new ItemStack(type, amount)).values()) {
                player.world.dropItemNaturally(player.getLocation(), left);
            }
            sender.sendMessage("Gave " + amount + " [" + type + "] to " + player.getName());
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // This stub offers no completions at all, unlike vanilla give, which suggests player
            // names and items.
            return List.of();
        }
    }

    private final StandInServer server;
    /** The id of everyone who joined since the start, by lower-case name, for balance. */
    private final Map<String, UUID> known = new HashMap<>();

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    void run(String line) {
        String[] w = line.strip().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return;
        }
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(w);
                case "quit" -> quit(player(w, 2, "quit <player>"));
                case "as" -> {
                    StandInPlayer player = player(w, 3, "as <player> <command>");
                    String command = rest(line, 2).replaceFirst("^/", "");
                    server.print(player.getName() + " issued server command: /" + command);
                    server.dispatchCommand(player, command);
                }
                case "tab" -> tab(player(w, 2, "tab <player> <partial command>"), rest(line, 2).replaceFirst("^/", ""));
                case "tp" -> tp(w);
                case "menu" -> menu(player(w, 2, "menu <player>"));
                case "click" -> click(w);
                case "inv" -> inv(player(w, 2, "inv <player>"));
                case "entities" -> entities();
                case "use", "hit" -> use(w);
                case "setblock" -> {
                    StandInWorld world = world(w, 5, "setblock <x> <y> <z> <material> [world]");
                    Material type = Material.matchMaterial(w[4]);
                    if (type == null) {
                        throw new Wrong("No material named " + w[4] + ".");
                    }
                    world.setType(integer(w[1]), integer(w[2]), integer(w[3]), type);
                    server.print("Set block " + w[1] + " " + w[2] + " " + w[3] + " of " + world.getName() + " to " + type + ".");
                }
                case "summon" -> summon(w);
                case "unload" -> server.print(world(w, 3, "unload <cx> <cz> [world]").unload(integer(w[1]), integer(w[2])));
                case "load" -> server.print(world(w, 3, "load <cx> <cz> [world]").load(integer(w[1]), integer(w[2])));
                case "papi" -> server.print("papi: " + StandInServer.plain(PlaceholderAPI.setPlaceholders(
                        player(w, 3, "papi <player> <text>"), rest(line, 2))));
                case "balance" -> balance(w);
                default -> server.dispatchCommand(server.getConsoleSender(), line.strip().replaceFirst("^/", ""));
            }
        } catch (Wrong wrong) {
            server.print(wrong.getMessage());
        }
    }

    /** Sleeps on the calling thread while the main thread goes on ticking. */
    void waitFor(String[] w) {
        try {
            need(w, 2, "wait <seconds>");
            Thread.sleep(Math.max(0, Math.round(number(w[1]) * 1000)));
        } catch (Wrong wrong) {
            server.print(wrong.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void need(String[] w, int words, String usage) {
        if (w.length < words) {
            throw new Wrong("Usage: " + usage);
        }
    }

    /** The line after its first words, as typed (a trailing space counts for tab). */
    private static String rest(String line, int words) {
        return line.stripLeading().replaceFirst("^(\\S+\\s+){" + words + "}", "");
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new Wrong("Not a number: " + text);
        }
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Wrong("Not a whole number: " + text);
        }
    }

    private StandInPlayer player(String[] w, int words, String usage) {
        need(w, words, usage);
        StandInPlayer player = server.online.get(w[1].toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new Wrong("No player named " + w[1] + " is online.");
        }
        return player;
    }

    /** The world named after the given words, else "world". */
    private StandInWorld world(String[] w, int words, String usage) {
        need(w, words, usage);
        StandInWorld world = (StandInWorld) server.getWorld(w.length > words ? w[words] : "world");
        if (world == null) {
            throw new Wrong("No world named " + w[words] + ".");
        }
        return world;
    }

    private StandInEntity entity(String text) {
        int id = integer(text.replace("#", ""));
        for (StandInWorld world : server.worlds()) {
            for (StandInEntity entity : world.entities) {
                if (entity.id == id) {
                    return entity;
                }
            }
        }
        throw new Wrong("No entity #" + id + " in a loaded chunk.");
    }

    private void join(String[] w) {
        need(w, 2, "join <player> [op]");
        if (server.online.containsKey(w[1].toLowerCase(Locale.ROOT))) {
            throw new Wrong(w[1] + " is online already.");
        }
        StandInWorld world = (StandInWorld) server.getWorld("world");
        StandInPlayer player = new StandInPlayer(world, world.getSpawnLocation(), w[1],
                w.length > 2 && w[2].equalsIgnoreCase("op"));
        world.getChunkAt(0, 0);
        player.valid = true;
        server.online.put(w[1].toLowerCase(Locale.ROOT), player);
        known.put(w[1].toLowerCase(Locale.ROOT), player.getUniqueId());
        server.print(player.getName() + " joined the game" + (player.op ? " (op)." : "."));
        server.plugins().call(new PlayerJoinEvent(player, player.getName() + " joined the game"));
    }

    private void quit(StandInPlayer player) {
        server.plugins().call(new PlayerQuitEvent(player, player.getName() + " left the game"));
        server.online.remove(player.getName().toLowerCase(Locale.ROOT));
        player.valid = false;
        server.print(player.getName() + " left the game.");
    }

    private void tab(StandInPlayer player, String partial) {
        String[] parts = partial.split(" ", -1);
        List<String> offered;
        if (parts.length == 1) {
            offered = new ArrayList<>();
            for (String label : server.commands().keySet()) {
                if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) {
                    offered.add(label);
                }
            }
            offered.sort(null);
        } else {
            Command command = server.commands().get(parts[0].toLowerCase(Locale.ROOT));
            if (command == null) {
                throw new Wrong("No command named " + parts[0] + ".");
            }
            offered = command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        server.print("Completions: " + (offered.isEmpty() ? "(none)" : String.join(", ", offered)));
    }

    private void tp(String[] w) {
        StandInPlayer player = player(w, 5, "tp <player> <x> <y> <z> [world]");
        StandInWorld world = world(w, 5, "tp <player> <x> <y> <z> [world]");
        player.world = world;
        player.location = new Location(world, number(w[2]), number(w[3]), number(w[4]));
        world.getChunkAt(StandInWorld.chunkOf(player.location.getX()), StandInWorld.chunkOf(player.location.getZ()));
        server.print("Teleported " + player.getName() + " to " + w[2] + " " + w[3] + " " + w[4] + " in " + world.getName() + ".");
    }

    /** An item as a line: amount, material, name, glint and lore. */
    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getAmount() + "x " + item.getType());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(StandInServer.plain(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasEnchants()) {
            text.append(" (glint)");
        }
        if (meta != null && meta.hasLore()) {
            meta.getLore().forEach(line -> text.append(" | ").append(StandInServer.plain(line)));
        }
        return text.toString();
    }

    private void slots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                server.print("  slot " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
    }

    private void menu(StandInPlayer player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top.getHolder() == player) {
            throw new Wrong(player.getName() + " has no menu open.");
        }
        server.print(player.getName() + "'s menu \"" + StandInServer.plain(((StandInInventory) top).title) + "\", "
                + top.getSize() + " slots:");
        slots(top);
    }

    private void click(String[] w) {
        StandInPlayer player = player(w, 3, "click <player> <slot>");
        InventoryView view = player.getOpenInventory();
        int slot = integer(w[2]);
        int size = view.getTopInventory().getSize() + view.getBottomInventory().getSize();
        if (slot < 0 || slot >= size) {
            throw new Wrong("Slot " + slot + " is not in " + player.getName() + "'s open view (0 to " + (size - 1) + ").");
        }
        InventoryClickEvent click = new InventoryClickEvent(view, slot);
        ItemStack item = click.getCurrentItem();
        server.print(player.getName() + " clicks slot " + slot + (item == null ? "." : ": " + describe(item)));
        // A click nobody cancelled picks the item up, as a client's would.
        if (!server.plugins().call(click).isCancelled() && item != null) {
            click.getClickedInventory().setItem(click.getSlot(), null);
            server.print(player.getName() + " picked up " + describe(item) + " from slot " + slot + ".");
        }
    }

    private void inv(StandInPlayer player) {
        Inventory inventory = player.getInventory();
        boolean empty = true;
        for (ItemStack item : inventory.getStorageContents()) {
            empty &= item == null;
        }
        server.print(player.getName() + "'s inventory" + (empty ? " is empty." : ":"));
        slots(inventory);
    }

    private void entities() {
        int count = 0;
        for (StandInWorld world : server.worlds()) {
            for (StandInEntity entity : world.entities) {
                Location at = entity.location;
                server.print("#" + entity.id + " " + entity.kind() + " " + world.getName() + " "
                        + StandInEntity.xyz(at.getX(), at.getY(), at.getZ()) + " tags " + entity.getScoreboardTags()
                        + entity.details());
                count++;
            }
        }
        if (count == 0) {
            server.print("No entities.");
        }
    }

    /** A right click, fired once per hand as a client does, or a hit. */
    private void use(String[] w) {
        boolean hit = w[0].equalsIgnoreCase("hit");
        StandInPlayer player = player(w, 3, w[0].toLowerCase(Locale.ROOT) + " <player> <entity-id>");
        StandInEntity entity = entity(w[2]);
        server.print(player.getName() + (hit ? " hits #" : " right-clicks #") + entity.id + " " + entity.kind() + ".");
        if (hit) {
            server.plugins().call(new EntityDamageByEntityEvent(player, entity));
        } else {
            server.plugins().call(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
            server.plugins().call(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.OFF_HAND));
        }
    }

    /** A persistent item display carrying the tag, as a drop's leftover would be. */
    private void summon(String[] w) {
        StandInWorld world = world(w, 5, "summon <x> <y> <z> <tag> [world]");
        StandInEntity.ItemShown shown = new StandInEntity.ItemShown(world,
                new Location(world, number(w[1]), number(w[2]), number(w[3])));
        shown.setItemStack(new ItemStack(Material.CHEST));
        shown.addScoreboardTag(w[4]);
        world.add(shown);
        server.print("Summoned #" + shown.id + " item_display at " + w[1] + " " + w[2] + " " + w[3]
                + " in " + world.getName() + " with tag " + w[4] + ".");
    }

    private void balance(String[] w) {
        need(w, 2, "balance <player>");
        UUID id = known.get(w[1].toLowerCase(Locale.ROOT));
        if (id == null) {
            throw new Wrong("No player named " + w[1] + " has joined.");
        }
        server.print(w[1] + " has " + String.format(Locale.ROOT, "%,.2f", server.plugins().economy.balance(id)) + ".");
    }
}

/*
 * Runs timed loot drops. On enable it builds the claim store, the running-drop tracker and the
 * timetable, reads every setting plus drops.yml, loot.yml and the menu files, then registers
 * listeners, the command and an optional PlaceholderAPI hook before starting the ticker and the
 * schedule. Settings live in volatile fields that applySettings replaces as a whole, so the reload
 * subcommand can swap them while menus, placeholders and announcements keep reading. Clicks and
 * hits on drop entities go to Drops.claim, loading chunks are swept of leftover drop entities, and
 * joins and quits keep ClaimStore told who is online.
 */
package net.beltaza.lootdrop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.lootdrop.lib.config.ConfigFile;
import net.beltaza.lootdrop.lib.gui.Menu;
import net.beltaza.lootdrop.lib.gui.MenuListener;
import net.beltaza.lootdrop.lib.gui.Menus;
import net.beltaza.lootdrop.lib.platform.Players;
import net.beltaza.lootdrop.lib.platform.Scheduler;
import net.beltaza.lootdrop.lib.sound.Sounds;
import net.beltaza.lootdrop.lib.storage.StorageFactory;
import net.beltaza.lootdrop.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Loot drops that fall from the sky and get claimed with a right click or a hit.
 */
public final class LootDropPlugin extends LootDropBase implements CommandExecutor, TabCompleter, Listener {

    /** The running drops and their entities. */
    private Drops drops;
    /** When every type falls again. */
    private Timetable timetable;
    /** The claims. */
    private ClaimStore store;

    /**
     * Drop types and loot tables keyed by id. applySettings assigns freshly read maps instead of
     * changing these, so a reader always sees one complete set. Lookups through type and table
     * lower-case the id first, so only lower-case keys can ever be found that way.
     */
    private volatile Map<String, DropType> types = Map.of();
    private volatile Map<String, LootTable> tables = Map.of();

    /**
     * Menu files and the sound and time formatters, rebuilt on every applySettings.
     */
    private volatile MenuFile dropsMenu;
    private volatile MenuFile lootMenu;

    private volatile TimeText timeText;
    private volatile Sounds sounds;

    /**
     * These defaults only hold until applySettings runs in start; each is then overwritten from
     * the main config with its own clamp.
     */
    private volatile int maxActive = 3;
    private volatile boolean worldScope;
    private volatile boolean consoleAnnounce = true;
    private volatile boolean title = true;
    private volatile int titleIn = 10;
    private volatile int titleStay = 70;
    private volatile int titleOut = 20;
    private volatile int actionBarRadius = 48;
    private volatile boolean refuseWhenFull;
    /** The landing.avoid-ground patterns, upper-cased once when loaded. */
    private volatile List<String> avoid = List.of();

    @Override
    protected void start() {
        // The store, drops and timetable exist before any listener or command is registered, and
        // applySettings must finish before timetable.reset, which is handed the loaded types.
        store = new ClaimStore(this, StorageFactory.baue(this,
                config().yaml().getConfigurationSection("storage")));
        drops = new Drops(this);
        timetable = new Timetable(this);

        applySettings();
        Shape.available(getLogger());

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand lootdrop = getCommand("lootdrop");
        if (lootdrop == null) {
            getLogger().warning("Command /lootdrop is missing from plugin.yml.");
        } else {
            lootdrop.setExecutor(this);
            lootdrop.setTabCompleter(this);

            // getCommand gives this plugin's own entry, while getPluginCommand gives whoever holds
            // the bare name, so the two differ when another plugin took /lootdrop first.
            PluginCommand mine = getServer().getPluginCommand("lootdrop");
            if (mine != null && !owns(mine)) {
                getLogger().warning("/lootdrop belongs to " + mine.getPlugin().getName()
                        + " on this server - it registered the same command and loaded first."
                        + " Use /sklootdrop or /sklootdrop:lootdrop, which always reach this plugin.");
            }
        }

        // The expansion is only registered when PlaceholderAPI is installed; register reports
        // whether it was accepted.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (LootDropPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %sklootdrop_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // Players already online when the plugin enables got no join event, so they are handed to
        // the store here; List.copyOf snapshots the online list first.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            store.joined(player.getUniqueId());
        }

        // animation.step-ticks (default 3) sets the ticker interval; reload repeats this call with
        // the new value.
        drops.startTicker(config().yaml().getInt("animation.step-ticks", 3));
        timetable.reset(types.values(), System.currentTimeMillis());

        if (!Chunks.async()) {
            getLogger().info("No asynchronous chunk loading on this server - random drops"
                    + " only land in chunks that already exist; nothing is generated for them.");
        }

        getLogger().info("SKLootDrop ready - " + types.size() + " drop(s), " + tables.size() + " loot table(s), "
                + scheduledCount() + " on a timer" + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        // Menus this plugin owns are closed first, then drops and store are shut down; the null
        // checks cover a start that failed before they were created.
        Menus.closeAll(this, (holder) -> holder instanceof Menu menu && menu.isOwnedBy(this));

        if (drops != null) {
            drops.shutdown();
        }
        if (store != null) {
            store.shutdown();
        }
    }

    /**
     * Counts the types whose schedule is active, for the startup log only.
     */
    private int scheduledCount() {
        int count = 0;
        for (DropType type : types.values()) {
            if (type.schedule.active()) {
                count++;
            }
        }
        return count;
    }

    /** Reads every setting, so /lootdrop reload picks up what was just written. */
    private void applySettings() {
        YamlConfiguration yaml = config().yaml();

        // One Sounds instance is stored and also handed to MenuListener, so menu clicks and plugin
        // sounds share the same settings.
        Sounds made = new Sounds(yaml.getConfigurationSection("sounds"));
        sounds = made;
        MenuListener.useSounds(this, made);

        timeText = new TimeText(yaml.getConfigurationSection("time-format"));

        // A negative max-active-drops becomes 0.
        maxActive = Math.max(0, yaml.getInt("max-active-drops", 3));

        // An unknown scope is only warned about; worldScope is true only for the exact word world,
        // so anything else falls back to server-wide.
        String scope = yaml.getString("announce.scope", "server").trim().toLowerCase(Locale.ROOT);
        if (!scope.equals("server") && !scope.equals("world")) {
            getLogger().warning("announce.scope '" + scope + "' is neither server nor world - using server.");
        }
        worldScope = scope.equals("world");

        consoleAnnounce = yaml.getBoolean("announce.console", true);
        title = yaml.getBoolean("announce.title.enabled", true);
        // Fade times may be 0, but stay is at least 1 tick.
        titleIn = Math.max(0, yaml.getInt("announce.title.fade-in", 10));
        titleStay = Math.max(1, yaml.getInt("announce.title.stay", 70));
        titleOut = Math.max(0, yaml.getInt("announce.title.fade-out", 20));

        actionBarRadius = Math.max(0, yaml.getInt("countdown.actionbar-radius", 48));

        // As with the scope, anything but the exact word refuse ends up as drop.
        String full = yaml.getString("claim.inventory-full", "drop").trim().toLowerCase(Locale.ROOT);
        if (!full.equals("drop") && !full.equals("refuse")) {
            getLogger().warning("claim.inventory-full '" + full + "' is neither drop nor refuse - using drop.");
        }
        refuseWhenFull = full.equals("refuse");

        // Patterns are trimmed and upper-cased once here so avoidGround can compare them directly
        // with Material names, which are upper case; the stored copy is immutable.
        List<String> ground = new ArrayList<>();
        for (String entry : yaml.getStringList("landing.avoid-ground")) {
            ground.add(entry.trim().toUpperCase(Locale.ROOT));
        }
        avoid = List.copyOf(ground);

        // Tables are read before types so the check below can look up each type's loot id.
        tables = LootTable.readAll(
                ConfigFile.shared(this, "loot.yml").load(false).yaml(), getLogger());
        types = DropType.readAll(
                ConfigFile.shared(this, "drops.yml").load(false).yaml(), getLogger());

        // A drop whose table or world is wrong cannot start; say so when the file is loaded.
        for (DropType type : types.values()) {
            // These checks only warn; the type stays loaded either way.
            if (!tables.containsKey(type.loot)) {
                getLogger().warning("drops.yml drops." + type.id + ".loot is '" + type.loot
                        + "', but loot.yml has no such table - this drop cannot start until it has one.");
            }
            if (Bukkit.getWorld(type.world) == null) {
                getLogger().warning("drops.yml drops." + type.id + ".where.world '" + type.world
                        + "' is not loaded - this drop cannot start there.");
            }
        }

        dropsMenu = new MenuFile(this, "menu-drops.yml");
        lootMenu = new MenuFile(this, "menu-loot.yml");
    }

    // ------------------------------------------------------------------ //
    //  What the other files see
    // ------------------------------------------------------------------ //

    Drops drops() { return drops; }

    Timetable timetable() { return timetable; }

    ClaimStore store() { return store; }

    Collection<DropType> types() { return types.values(); }

    /**
     * A null id gives null instead of failing in toLowerCase.
     */
    DropType type(String id) {
        return id == null ? null : types.get(id.toLowerCase(Locale.ROOT));
    }

    LootTable table(String id) {
        return id == null ? null : tables.get(id.toLowerCase(Locale.ROOT));
    }

    MenuFile dropsMenu() { return dropsMenu; }

    MenuFile lootMenu() { return lootMenu; }

    int maxActive() { return maxActive; }

    int actionBarRadius() { return actionBarRadius; }

    boolean refuseWhenFull() { return refuseWhenFull; }

    /** True when landing on this material should be skipped for a better spot. */
    boolean avoidGround(Material material) {
        // Each pattern is tried in four forms, first match wins: exact name, *X* contains X, *X
        // ends with X, X* starts with X. For OAK_LEAVES, "*_LEAVES" matches by suffix and
        // "*LEAVES*" by containment. A lone "*" matches every material because every name ends
        // with the empty string, while "**" matches nothing.
        String block = material.name();
        for (String pattern : avoid) {
            if (pattern.equals(block)) return true;

            if (pattern.startsWith("*") && pattern.endsWith("*") && pattern.length() > 2
                    && block.contains(pattern.substring(1, pattern.length() - 1))) return true;

            if (pattern.startsWith("*") && block.endsWith(pattern.substring(1))) return true;

            if (pattern.endsWith("*") && block.startsWith(pattern.substring(0, pattern.length() - 1))) return true;
        }
        return false;
    }

    /**
     * Read from the config on every call rather than cached, so reloaded hologram lines apply at
     * once; a missing key gives an empty list.
     */
    List<String> hologramLines(String name) {
        return config().yaml().getStringList("hologram." + name);
    }

    String time(long seconds) {
        return timeText.format(seconds);
    }

    void sound(Player player, String name) {
        // The field is read once into a local so the null check and the play call use the same
        // instance even if a reload swaps it meanwhile.
        Sounds made = sounds;
        if (made != null) {
            made.play(player, name);
        }
    }

    /** Values for the main menu. */
    Map<String, String> menuValues() {
        Map<String, String> values = new HashMap<>();
        long now = System.currentTimeMillis();

        // Only drops not yet done count as active.
        int active = 0;
        for (Drop drop : drops.running()) {
            if (!drop.done()) {
                active++;
            }
        }
        values.put("active", String.valueOf(active));
        values.put("drops", String.valueOf(types.size()));

        DropType next = timetable.soonest();
        values.put("next_drop", next == null ? text("none", Map.of()) : next.name);
        // Milliseconds to the next fall are rounded up to whole seconds and floored at zero: 1500
        // ms left gives (1500 + 999) / 1000 = 2, 1000 ms gives 1, an overdue time gives 0.
        // next_full reuses the "next" value put just before, so it must come after it.
        values.put("next", next == null ? text("never", Map.of()) : time(Math.max(0, (timetable.next(next.id) - now + 999) / 1000)));
        values.put("next_full", next == null ? text("never", Map.of())
                : text("next-in", Map.of("drop", next.name, "time", values.get("next"))));
        return values;
    }

    /** Values describing one drop type. */
    Map<String, String> typeValues(DropType type, long now) {
        Map<String, String> values = new HashMap<>();
        values.put("drop", type.name);
        values.put("plain", Text.strip(type.name));
        values.put("type", type.id);

        long next = timetable.next(type.id);
        // Long.MAX_VALUE from the timetable means the type has no next fall and shows as "never";
        // otherwise the same round-up to seconds as in menuValues applies.
        values.put("next", next == Long.MAX_VALUE ? text("never", Map.of())
                : time(Math.max(0, (next - now + 999) / 1000)));
        // These durations are truncated to whole seconds, so 1500 ms shows as 1 second.
        values.put("protection", time(type.protectionMillis / 1000));
        values.put("fall", time(type.fallMillis / 1000));
        values.put("lifetime", time(type.lifetimeMillis / 1000));
        values.put("world", type.world);

        // Counts unfinished drops of this type only.
        int running = 0;
        for (Drop drop : drops.running()) {
            if (!drop.done() && drop.type.id.equals(type.id)) {
                running++;
            }
        }
        values.put("running", String.valueOf(running));
        return values;
    }

    /** Sends an announcement according to announce settings. */
    void announce(String key, Map<String, String> values, World world) {
        // An empty text for the key sends nothing at all, not even to the console.
        String message = text(key, values);
        if (message.isEmpty()) {
            return;
        }
        String prefixed = Text.chat(prefix() + message);

        // The console gets the message without prefix and with formatting stripped.
        if (consoleAnnounce) {
            getLogger().info(Text.strip(message));
        }

        // World scope only narrows the audience when a world is given; a null world reaches every
        // player with sklootdrop.notify.
        boolean local = worldScope && world != null;
        Players.each(this, (player) -> {
            if (!player.hasPermission("sklootdrop.notify")) {
                return;
            }
            if (local && !player.getWorld().equals(world)) {
                return;
            }
            player.sendMessage(prefixed);
        });
    }

    void title(Map<String, String> values, World world) {
        if (!title) {
            return;
        }
        // Either line may be empty; the title is skipped only when both are.
        String main = Text.chat(text("title", values));
        String sub = Text.chat(text("subtitle", values));
        if (main.isEmpty() && sub.isEmpty()) {
            return;
        }

        boolean local = worldScope && world != null;
        // Timing is copied into locals first so every player gets the same values even if a reload
        // changes the fields during the loop.
        int fadeIn = titleIn;
        int stay = titleStay;
        int fadeOut = titleOut;
        Players.each(this, (player) -> {
            if (!player.hasPermission("sklootdrop.notify")) {
                return;
            }
            if (local && !player.getWorld().equals(world)) {
                return;
            }
            player.sendTitle(main, sub, fadeIn, stay, fadeOut);
        });
    }

    // ------------------------------------------------------------------ //
    //  PlaceholderAPI
    // ------------------------------------------------------------------ //

    /**
     * {@code %sklootdrop_...%} tokens.
     */
    String placeholder(OfflinePlayer who, String key) {
        // Tokens match case-insensitively; null is returned for any token not handled below.
        String token = key.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();

        switch (token) {
            case "active" -> {
                int active = 0;
                for (Drop drop : drops.running()) {
                    if (!drop.done()) {
                        active++;
                    }
                }
                return String.valueOf(active);
            }
            // These describe the newest drop. With none, state and location show the "none" text
            // while the coordinates and world are empty.
            case "location", "x", "y", "z", "world", "state" -> {
                Drop last = drops.newest();
                if (last == null) {
                    return token.equals("state") || token.equals("location")
                            ? Text.chat(text("none", Map.of())) : "";
                }
                return switch (token) {
                    case "location" -> last.spot.getBlockX() + " " + last.spot.getBlockY() + " " + last.spot.getBlockZ();
                    case "x" -> String.valueOf(last.spot.getBlockX());
                    case "y" -> String.valueOf(last.spot.getBlockY());
                    case "z" -> String.valueOf(last.spot.getBlockZ());
                    case "world" -> last.world.getName();
                    default -> Text.chat(text(drops.stateKey(last, now), drops.values(last, now)));
                };
            }
            case "claimed" -> {
                // Empty when there is no player or the store has no cached count for them.
                Integer count = who == null ? null : store.cached(who.getUniqueId());
                return count == null ? "" : String.valueOf(count);
            }
            case "last_winner" -> {
                return drops.lastWinner();
            }
            case "next", "next_seconds", "next_name" -> {
                DropType soonest = timetable.soonest();
                if (soonest == null) {
                    // With nothing scheduled, next_seconds gives -1, which a real countdown never
                    // gives since seconds are floored at 0; next shows "never" and next_name
                    // "none".
                    return token.equals("next_seconds") ? "-1"
                            : Text.chat(text(token.equals("next") ? "never" : "none", Map.of()));
                }
                long seconds = Math.max(0, (timetable.next(soonest.id) - now + 999) / 1000);
                return switch (token) {
                    case "next" -> Text.chat(time(seconds));
                    case "next_seconds" -> String.valueOf(seconds);
                    default -> Text.chat(soonest.name);
                };
            }
            default -> {
                // Whatever is not one of the fixed tokens may be a drop.
                if (token.startsWith("next_")) {
                    DropType type = type(token.substring(5));
                    if (type == null) {
                        return null;
                    }
                    long at = timetable.next(type.id);
                    return at == Long.MAX_VALUE ? Text.chat(text("never", Map.of()))
                            : Text.chat(time(Math.max(0, (at - now + 999) / 1000)));
                }
                return null;
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  The entities
    // ------------------------------------------------------------------ //

    /** Right clicking the crate claims it. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEntityEvent event) {
        // A non-null session marks the entity as part of a drop; every other entity is left alone.
        Entity entity = event.getRightClicked();
        if (drops.session(entity) == null) {
            return;
        }
        // Cancelled before the hand check so the off-hand event is cancelled too, while only the
        // main-hand one claims.
        event.setCancelled(true);

        // It fires once for each hand.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Drop drop = drops.byEntity(entity);
        // An entity with a session but no running drop is a leftover and is removed instead of
        // claimed.
        if (drop == null) {
            entity.remove();
            return;
        }
        drops.claim(event.getPlayer(), drop);
    }

    /** Hitting the crate claims it as well. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only interaction and display entities are looked up, so ordinary combat skips the
        // session check.
        if (!(event.getEntity() instanceof Interaction) && !(event.getEntity() instanceof Display)) {
            return;
        }
        if (drops.session(event.getEntity()) == null) {
            return;
        }
        // The damage is cancelled whatever hit the entity, but only a player damager claims; for a
        // projectile the damager is the projectile, not the shooter.
        event.setCancelled(true);

        if (event.getDamager() instanceof Player player) {
            Drop drop = drops.byEntity(event.getEntity());
            if (drop != null) {
                drops.claim(player, drop);
            }
        }
    }

    /** Removes leftover drop entities from chunks as they load. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        int swept = drops.sweep(event.getEntities());
        if (swept > 0) {
            // The log line picks entity or entities by the count.
            getLogger().info("Removed " + swept + " leftover drop entit" + (swept == 1 ? "y" : "ies")
                    + " in chunk " + event.getChunk().getX() + "/" + event.getChunk().getZ() + ".");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Join and quit tell the store who is online, matching the startup loop for players
        // already online.
        store.joined(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        store.quit(event.getPlayer().getUniqueId());
    }

    // ------------------------------------------------------------------ //
    //  Command
    // ------------------------------------------------------------------ //

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument becomes the empty subcommand, which opens the menu for players and shows
        // usage to the console.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "" -> {
                if (!(sender instanceof Player player)) {
                    usage(sender);
                    return true;
                }
                if (!player.hasPermission("sklootdrop.menu")) {
                    message(player, "no-permission");
                    return true;
                }
                sound(player, "menu-open");
                new DropsMenu(player, this).open();
            }
            case "list" -> {
                if (!sender.hasPermission("sklootdrop.list")) {
                    message(sender, "no-permission");
                    return true;
                }
                list(sender);
            }
            case "start" -> {
                if (!sender.hasPermission("sklootdrop.start")) {
                    message(sender, "no-permission");
                    return true;
                }
                start(sender, args);
            }
            case "stop" -> {
                if (!sender.hasPermission("sklootdrop.stop")) {
                    message(sender, "no-permission");
                    return true;
                }
                stopCommand(sender, args);
            }
            case "reload" -> {
                if (!sender.hasPermission("sklootdrop.reload")) {
                    message(sender, "no-permission");
                    return true;
                }
                // The file is reloaded before applySettings because applySettings reads from it;
                // the ticker and timetable are then restarted from the new values and menus this
                // plugin owns are closed.
                reloadConfigFile();
                applySettings();
                // A new interval should take effect without waiting out the old one.
                drops.startTicker(config().yaml().getInt("animation.step-ticks", 3));
                timetable.reset(types.values(), System.currentTimeMillis());
                Menus.closeAll(this, (holder) -> holder instanceof Menu menu && menu.isOwnedBy(this));
                message(sender, "reloaded",
                        Map.of("drops", String.valueOf(types.size()), "tables", String.valueOf(tables.size())));
            }
            default -> usage(sender);
        }
        // true is returned on every path, so Bukkit never prints the plugin.yml usage text; usage
        // goes through the usage method instead.
        return true;
    }

    private void usage(CommandSender sender) {
        // Console and players get different usage keys; the admin part is added only for senders
        // with start, stop or reload.
        message(sender, sender instanceof Player ? "usage" : "usage-console");
        if (sender.hasPermission("sklootdrop.start") || sender.hasPermission("sklootdrop.stop")
                || sender.hasPermission("sklootdrop.reload")) {
            message(sender, "usage-admin");
        }
    }

    private void list(CommandSender sender) {
        long now = System.currentTimeMillis();
        // Only unfinished drops are listed, in the order drops.sorted gives.
        List<Drop> running = new ArrayList<>();
        for (Drop drop : drops.sorted()) {
            if (!drop.done()) {
                running.add(drop);
            }
        }

        if (running.isEmpty()) {
            message(sender, "list-empty");
        } else {
            message(sender, "list-header", Map.of("count", String.valueOf(running.size())));
            for (Drop drop : running) {
                message(sender, "list-entry", drops.values(drop, now));
            }
        }

        DropType next = timetable.soonest();
        if (next == null) {
            message(sender, "list-next-none");
        } else {
            message(sender, "list-next", Map.of(
                    "drop", next.name,
                    "time", time(Math.max(0, (timetable.next(next.id) - now + 999) / 1000))));
        }

        // The list of type ids is shown only to those allowed to start one.
        if (sender.hasPermission("sklootdrop.start")) {
            message(sender, "list-types", Map.of("drops", String.join(", ", types.keySet())));
        }
    }

    /**
     * {@code /lootdrop start <drop> [x y z | x z | here] [world]}
     */
    private void start(CommandSender sender, String[] args) {
        if (types.isEmpty()) {
            message(sender, "no-drops");
            return;
        }

        // Without a drop argument the first type the map yields is used. An unknown id reports the
        // valid ids; args[1] exists there because type can only be null when it was given.
        DropType type = args.length >= 2 ? type(args[1]) : types.values().iterator().next();
        if (type == null) {
            message(sender, "unknown-drop", Map.of("name", args[1], "drops", String.join(", ", types.keySet())));
            return;
        }

        // NONE is passed on when nothing follows the drop id.
        Spots.Target target = Spots.Target.NONE;
        if (args.length >= 3) {
            if (args[2].equalsIgnoreCase("here")) {
                // The sender's own block position.
                if (!(sender instanceof Player player)) {
                    message(sender, "players-only");
                    return;
                }
                Location here = player.getLocation();
                // "here" takes the player's block position in their own world.
                target = new Spots.Target(here.getWorld().getName(),
                        here.getBlockX(), here.getBlockY(), here.getBlockZ());
            } else {
                target = coordinates(sender, args);
                // A null from coordinates means the position could not be parsed and is answered
                // with usage.
                if (target == null) {
                    usage(sender);
                    return;
                }
            }
        }

        drops.start(type, target, sender);
    }

    /** Parses the coordinate part of {@code start}. {@code ~} stands for you. */
    private Spots.Target coordinates(CommandSender sender, String[] args) {
        // Walks args from index 2, adding each token that parses as a coordinate; a non-number is
        // accepted once, only as the last token and only after at least one number. "10 64 -20
        // world_nether" gives x 10, y 64, z -20 there, while "world 10 20" or "10 world 20" give
        // null. A world name that parses as a number is taken as a coordinate.
        List<Integer> numbers = new ArrayList<>();
        String world = null;
        Location here = sender instanceof Player player ? player.getLocation() : null;
        // A last token that is no coordinate is the world and fills no slot.
        int given = args.length - 2 - (number(args[args.length - 1], here, 0, 0) == null ? 1 : 0);

        for (int p = 2; p < args.length; p++) {
            String token = args[p];

            Integer value = number(token, here, numbers.size(), given);
            if (value != null && world == null) {
                numbers.add(value);
                continue;
            }

            // Anything that is not a coordinate has to be the world, and it
            // has to be last.
            if (world != null || p != args.length - 1 || numbers.isEmpty()) {
                return null;
            }
            world = token;
        }

        // Without a world argument a player's current world is used; from the console world stays
        // null.
        if (world == null && here != null) {
            world = here.getWorld().getName();
        }
        // Two numbers are x and z with y left null, three are x, y and z; one or four and more
        // give null.
        if (numbers.size() == 2) {
            return new Spots.Target(world, numbers.get(0), null, numbers.get(1));
        }
        if (numbers.size() == 3) {
            return new Spots.Target(world, numbers.get(0), numbers.get(1), numbers.get(2));
        }
        return null;
    }

    /** One coordinate is a number, or the {@code ~} that means you. */
    private static Integer number(String token, Location here, int placed, int given) {
        // ~ takes the sender's block coordinate for the slot it fills: x first, the second slot y
        // when three or more coordinates follow the drop id and z otherwise, the third z. So
        // "~ ~" and "~ ~ world" give the player's x and z, "~ ~ ~" all three. From the console ~
        // fails to parse and returns null.
        if (token.equals("~") && here != null) {
            boolean full = given >= 3 && placed < 3;
            return switch (placed) {
                case 0 -> here.getBlockX();
                case 1 -> full ? here.getBlockY() : here.getBlockZ();
                default -> here.getBlockZ();
            };
        }
        try {
            // Decimals are floored to whole blocks, so -3.5 becomes -4 and 2.9 becomes 2.
            return (int) Math.floor(Double.parseDouble(token));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /** {@code /lootdrop stop [id|all]} */
    private void stopCommand(CommandSender sender, String[] args) {
        // id stays null both for "all" and for no argument, so both reach drops.stop with null.
        // Every # is removed, so "#3" and "3" name the same drop.
        Integer id = null;
        if (args.length >= 2 && !args[1].equalsIgnoreCase("all")) {
            try {
                id = Integer.parseInt(args[1].replace("#", "").trim());
            } catch (NumberFormatException exception) {
                message(sender, "stop-usage");
                return;
            }
        }

        int stopped = drops.stop(id);
        // Nothing stopped: with no id the key is stopped-none, with an id stopped-unknown carrying
        // it.
        if (stopped == 0) {
            message(sender, id == null ? "stopped-none" : "stopped-unknown",
                    Map.of("id", id == null ? "" : String.valueOf(id)));
        } else {
            message(sender, "stopped", Map.of("count", String.valueOf(stopped)));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // First-argument completions list only the subcommands the sender may use.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (sender.hasPermission("sklootdrop.list")) subs.add("list");
            if (sender.hasPermission("sklootdrop.start")) subs.add("start");
            if (sender.hasPermission("sklootdrop.stop")) subs.add("stop");
            if (sender.hasPermission("sklootdrop.reload")) subs.add("reload");
            return startingWith(subs, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("start") && sender.hasPermission("sklootdrop.start")) {
            if (args.length == 2) {
                return startingWith(new ArrayList<>(types.keySet()), args[1]);
            }
            if (args.length == 3) {
                // The third argument offers here and ~ to players only; the console gets no
                // suggestions there.
                return startingWith(sender instanceof Player ? List.of("here", "~") : List.of(), args[2]);
            }
        }
        if (sub.equals("stop") && args.length == 2 && sender.hasPermission("sklootdrop.stop")) {
            // "all" comes first, then the ids of unfinished drops.
            List<String> ids = new ArrayList<>();
            ids.add("all");
            for (Drop drop : drops.sorted()) {
                if (!drop.done()) {
                    ids.add(String.valueOf(drop.id));
                }
            }
            return startingWith(ids, args[1]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix filter that keeps each value's own case, so "RE" offers "reload"; an
     * empty prefix keeps every value.
     */
    private static List<String> startingWith(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(value);
            }
        }
        return matches;
    }
}

/*
 * Parses one enabled entry of the drops section into an immutable set of fields: icon, loot table
 * id, landing area, fall timing, a Look and a Schedule. readAll walks the entries in file order
 * and builds each type with its private constructor. Each constructor step reads one setting,
 * clamps or repairs bad values, and logs a warning that names the config path. Helpers do the
 * parsing: point and num for listed spots, readSchedule for timing. Schedule.nextTimeOfDay turns
 * the listed wall-clock times into the next epoch-millisecond start.
 */
package net.beltaza.lootdrop;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One drop from drops.yml: icon, where it may fall, the fall's timing and look,
 * the loot it holds and - optionally - a schedule. A type is read once at load
 * and never changes afterwards.
 */
final class DropType {

    /** How the landing point is picked. */
    enum Mode {
        /** Random spot inside the ring around the centre. */
        RANDOM,
        /** Spots picked from the listed points. */
        POINTS
    }

    /**
     * One listed spot.
     *
     * @param world world name, null when not given
     * @param x     block x
     * @param y     block y, null when not given
     * @param z     block z
     */
    record Point(String world, int x, Integer y, int z) {
    }

    /**
     * When drops are started automatically.
     *
     * @param everyMinutes interval; 0 = off
     * @param times        wall-clock times (empty = off)
     * @param zone         zone the wall-clock times are meant in
     * @param minPlayers   minimum number of players
     * @param warnMinutes  warning times in minutes, descending
     */
    record Schedule(double everyMinutes,
                    List<LocalTime> times,
                    ZoneId zone,
                    int minPlayers,
                    List<Double> warnMinutes) {

        /**
         * Either trigger alone is enough; minPlayers and warnMinutes are not checked here.
         */
        boolean active() {
            return everyMinutes > 0 || !times.isEmpty();
        }

        /**
         * Earliest instant of any listed time-of-day strictly after
         * {@code now} - Long.MAX_VALUE with no times.
         */
        long nextTimeOfDay(long now) {
            if (times.isEmpty()) {
                return Long.MAX_VALUE;
            }
            // The clock value is converted into the schedule's zone, so listed times are compared
            // as local wall-clock times.
            ZonedDateTime zoned = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone);
            long best = Long.MAX_VALUE;
            for (LocalTime time : times) {
                // Today's time if still ahead, otherwise tomorrow's.
                ZonedDateTime candidate = zoned.with(time).withNano(0);
                if (!candidate.isAfter(zoned)) {
                    // Adding a day and then re-applying the time keeps the listed wall-clock time
                    // where the zone allows it. Example: at 21:00 with times 09:00 and 20:00, the
                    // result is 09:00 tomorrow; at exactly 20:00, 20:00 is not after now, so it
                    // also moves to tomorrow.
                    candidate = candidate.plusDays(1).with(time).withNano(0);
                }
                best = Math.min(best, candidate.toInstant().toEpochMilli());
            }
            return best;
        }
    }

    final String id;
    final String name;
    final Material icon;
    /** Loot table id (already lowercased, trimmed). */
    final String loot;

    // --- where --------------------------------------------------------------
    final String world;
    final Mode mode;
    final boolean centreAtSpawn;
    final int centreX;
    final int centreZ;
    final int minRadius;
    final int maxRadius;
    final List<Point> points;
    final int attempts;
    final boolean generateChunks;

    // --- fall ---------------------------------------------------------------
    /** Height the drop starts at, in blocks. */
    final double fallHeight;
    final long fallMillis;
    /** From landing until the drop opens. */
    final long protectionMillis;
    /** From landing until the drop ends. */
    final long lifetimeMillis;

    final Look look;
    final Schedule schedule;

    /**
     * Each setting falls back to a default with a warning rather than failing, so a malformed
     * entry still produces a usable type.
     */
    private DropType(String id, ConfigurationSection src, Logger logger) {
        String where = "drops.yml drops." + id;
        this.id = id;
        this.name = src.getString("name", id);

        // The lookup is case-insensitive; unknown names, non-items and air all become CHEST.
        String rawIcon = src.getString("icon", "CHEST").trim().toUpperCase(Locale.ROOT);
        Material material = Material.matchMaterial(rawIcon);
        if (material == null || !material.isItem() || material.isAir()) {
            logger.warning(where + ".icon is not an item - using CHEST.");
            material = Material.CHEST;
        }
        this.icon = material;

        // Without a loot key, the drop uses the loot table named after its own id.
        this.loot = src.getString("loot", id).trim().toLowerCase(Locale.ROOT);

        // --- where
        ConfigurationSection whereSection = src.getConfigurationSection("where");
        // A missing where section gives world "world", random mode, centre at spawn, radii 100 to
        // 1000, 25 attempts and no chunk generation.
        this.world = whereSection == null ? "world" : whereSection.getString("world", "world");

        String rawMode = whereSection == null ? "random" : whereSection.getString("mode", "random");
        Mode parsedMode;
        try {
            // Mode names are matched case-insensitively; anything else falls back to RANDOM.
            parsedMode = Mode.valueOf(rawMode.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException bad) {
            logger.warning(where + ".where.mode '" + rawMode + "' is neither random nor points - using random.");
            parsedMode = Mode.RANDOM;
        }

        String rawCenter = whereSection == null ? "spawn" : whereSection.getString("center", "spawn").trim();
        // A blank centre counts as spawn.
        boolean spawn = rawCenter.equalsIgnoreCase("spawn") || rawCenter.isEmpty();
        double cx = 0;
        double cz = 0;
        if (!spawn) {
            // Only the first and last tokens are used, so "100, -200" and "100 64 -200" both give
            // x 100 and z -200, floored to whole blocks.
            String[] parts = rawCenter.split("[\\s,;]+");
            try {
                cx = Math.floor(Double.parseDouble(parts[0]));
                cz = Math.floor(Double.parseDouble(parts[parts.length - 1]));
            } catch (RuntimeException bad) {
                logger.warning(where + ".where.center '" + rawCenter + "' is not 'spawn' or 'x z' - using spawn.");
                spawn = true;
            }
        }
        this.centreAtSpawn = spawn;
        this.centreX = (int) cx;
        this.centreZ = (int) cz;

        // Negative radii clamp to 0, and a reversed pair is swapped: min 500 with max 200 becomes
        // 200 to 500.
        int min = whereSection == null ? 100 : Math.max(0, whereSection.getInt("min-radius", 100));
        int max = whereSection == null ? 1000 : Math.max(0, whereSection.getInt("max-radius", 1000));
        if (max < min) {
            logger.warning(where + ".where: max-radius " + max + " is smaller than min-radius " + min + " - swapped.");
            int swap = min;
            min = max;
            max = swap;
        }
        this.minRadius = min;
        // The outer radius is at least 1, even when both radii are configured as 0.
        this.maxRadius = Math.max(max, 1);

        // Clamped to 1 through 200 attempts.
        this.attempts = whereSection == null ? 25 : Math.max(1, Math.min(200, whereSection.getInt("attempts", 25)));
        this.generateChunks = whereSection != null && whereSection.getBoolean("generate-chunks", false);

        this.points = readPoints(whereSection, where + ".where.points", logger);
        // Checked after readPoints, so a points list whose entries were all unreadable also falls
        // back to random.
        if (parsedMode == Mode.POINTS && points.isEmpty()) {
            logger.warning(where + ".where.mode is points but no point is listed - using random.");
            parsedMode = Mode.RANDOM;
        }
        this.mode = parsedMode;

        // --- fall
        ConfigurationSection fall = src.getConfigurationSection("fall");
        // Height and fall time are each clamped to 0 through 300, in blocks and in seconds.
        this.fallHeight = fall == null ? 50 : Math.max(0, Math.min(300, fall.getDouble("height", 50)));
        double seconds = fall == null ? 15 : Math.max(0, Math.min(300, fall.getDouble("seconds", 15)));
        // Seconds become milliseconds: 15 gives 15000, and 0.0004 rounds to 0, which makes the
        // drop land at once.
        this.fallMillis = Math.round(seconds * 1000.0);

        double protection = Math.max(0, src.getDouble("protection-seconds", 20));
        this.protectionMillis = Math.round(protection * 1000.0);
        long life = Math.round(Math.max(0, src.getDouble("lifetime-minutes", 10)) * 60_000.0);
        // Lifetime must cover protection plus 10 s. Example: 20 s of protection needs at least
        // 30000 ms, so a lifetime of 0.25 minutes (15000 ms) is raised to 30000.
        if (life < this.protectionMillis + 10_000) {
            logger.warning(where + ": lifetime-minutes is shorter than protection-seconds plus 10 seconds - the drop stays 10 seconds after it opens.");
            life = this.protectionMillis + 10_000;
        }
        this.lifetimeMillis = life;

        this.look = Look.read(src.getConfigurationSection("look"), where + ".look", logger);

        this.schedule = readSchedule(src.getConfigurationSection("schedule"), where + ".schedule", logger);
    }

    // --- reading ------------------------------------------------------------

    private static List<Point> readPoints(ConfigurationSection section, String where, Logger logger) {
        // Unreadable entries are logged and skipped; the valid ones keep their list order.
        List<Point> found = new ArrayList<>();
        if (section == null) {
            return found;
        }
        for (Object raw : section.getList("points", List.of())) {
            Point point = point(raw);
            if (point == null) {
                logger.warning(where + ": '" + raw + "' is not 'x z', 'x y z' or 'world x y z' - skipped.");
            } else {
                found.add(point);
            }
        }
        return found;
    }

    /** Parses one listed point, either a map or a token string; null when unreadable. */
    static Point point(Object raw) {
        try {
            // Map form: world and y are optional, and a missing x or z makes num parse the text
            // "null", which throws and yields null.
            if (raw instanceof Map<?, ?> map) {
                Object world = map.get("world");
                Object y = map.get("y");
                return new Point(world == null ? null : world.toString(),
                        num(map.get("x")), y == null ? null : num(y), num(map.get("z")));
            }
            if (raw == null) {
                return null;
            }
            // loose token form: "world x y z" / "x y z" / "x z"
            String[] parts = raw.toString().trim().split("[\\s,;]+");
            String world = null;
            int offset = 0;
            // A non-numeric first token is taken as the world name. An empty string becomes an
            // empty world name with no coordinates, so it is rejected.
            if (parts.length > 0 && !looksNumeric(parts[0])) {
                world = parts[0];
                offset = 1;
            }
            int count = parts.length - offset;
            if (count == 2) {
                return new Point(world, num(parts[offset]), null, num(parts[offset + 1]));
            }
            if (count != 3) {
                return null;
            }
            // In the three-number form the middle value is y; any other count, such as one or four
            // numbers, returns null.
            return new Point(world, num(parts[offset]), num(parts[offset + 1]), num(parts[offset + 2]));
        } catch (RuntimeException bad) {
            return null;
        }
    }

    private static boolean looksNumeric(String token) {
        // Accepts only plain decimals such as "-12" or "3.5"; forms like "+5" or "1e3" are treated
        // as a world name.
        return token.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Floors rather than truncates: -3.2 gives -4, and 3.9 gives 3.
     */
    private static int num(Object value) {
        if (value instanceof Number n) {
            return (int) Math.floor(n.doubleValue());
        }
        return (int) Math.floor(Double.parseDouble(String.valueOf(value).trim()));
    }

    private static Schedule readSchedule(ConfigurationSection section, String where, Logger logger) {
        if (section == null) {
            // No schedule section gives an inactive schedule: no interval and no times.
            return new Schedule(0, List.of(), ZoneId.systemDefault(), 0, List.of());
        }
        double every = Math.max(0, section.getDouble("every-minutes", 0));
        // A positive interval is raised to at least 0.05 minutes, while 0 keeps the timer off.
        if (every > 0 && every < 0.05) {
            logger.warning(where + ".every-minutes " + every + " is below 3 seconds - using 0.05.");
            every = 0.05;
        }

        ZoneId zone = ZoneId.systemDefault();
        String rawZone = section.getString("timezone", "");
        // A blank or unknown zone keeps the machine's default zone.
        if (rawZone != null && !rawZone.isBlank()) {
            try {
                zone = ZoneId.of(rawZone.trim());
            } catch (DateTimeException bad) {
                logger.warning(where + ".timezone '" + rawZone + "' is unknown - using the machine's zone " + zone + ".");
            }
        }

        List<LocalTime> times = new ArrayList<>();
        for (String raw : section.getStringList("times")) {
            try {
                // A single-digit hour is padded: "9:30" becomes "09:30"; strings that still do not
                // parse are skipped.
                times.add(LocalTime.parse(raw.trim().length() == 4 ? "0" + raw.trim() : raw.trim()));
            } catch (DateTimeException bad) {
                logger.warning(where + ".times: '" + raw + "' is not HH:mm - skipped.");
            }
        }

        List<Double> warns = new ArrayList<>();
        for (Object raw : section.getList("warn-minutes", List.of())) {
            try {
                // Zero, negative, NaN and infinite values are dropped without a warning; only
                // unparsable text is logged.
                double minutes = raw instanceof Number n ? n.doubleValue() : Double.parseDouble(raw.toString().trim());
                if (minutes > 0 && Double.isFinite(minutes)) {
                    warns.add(minutes);
                }
            } catch (NumberFormatException bad) {
                logger.warning(where + ".warn-minutes: '" + raw + "' is not a number - skipped.");
            }
        }
        // Largest first.
        warns.sort((a, b) -> Double.compare(b, a));

        // The copies are unmodifiable, so a Schedule cannot change after load.
        return new Schedule(every, List.copyOf(times), zone,
                Math.max(0, section.getInt("min-players", 0)), List.copyOf(warns));
    }

    /** Reads every enabled drop in drops.yml - keyed by lowercased id, file order. */
    static Map<String, DropType> readAll(YamlConfiguration config, Logger logger) {
        // Returns an empty map when the drops section is missing, after logging a warning.
        Map<String, DropType> types = new LinkedHashMap<>();
        ConfigurationSection section = config.getConfigurationSection("drops");
        if (section == null) {
            logger.warning("drops.yml has no `drops:` section - there is nothing to drop.");
            return types;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            // Disabled entries are skipped before the name check, so a badly named disabled drop
            // logs nothing.
            if (!entry.getBoolean("enabled", true)) {
                continue;
            }
            // Only letters, digits, hyphen and underscore are allowed in a drop name.
            if (!key.matches("[A-Za-z0-9_-]+")) {
                logger.warning("drops.yml drops." + key + ": a drop name may only hold letters, digits, - and _ - skipped.");
                continue;
            }
            // Ids are lowercased, so two keys that differ only in case collide: the later entry
            // replaces the earlier one's value but keeps its position in iteration order.
            types.put(key.toLowerCase(Locale.ROOT), new DropType(key.toLowerCase(Locale.ROOT), entry, logger));
        }
        return types;
    }
}

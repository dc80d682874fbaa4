/*
 * The stand-in server's entities: the shared state every entity keeps (place, validity, tags,
 * flags, persistent data) and the kinds the plug-in spawns - item displays, text displays and
 * interactions - plus items dropped on the ground. Each stores what is set on it; the console's
 * entities verb shows the part a test looks at (tags, item, text, translation, size).
 */
package net.beltaza.lootdrop.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** An entity with a console id; valid while it is in a loaded chunk and not removed. */
abstract class StandInEntity implements Entity {

    final StandInServer server;
    final int id;
    StandInWorld world;
    Location location;
    boolean valid;
    boolean persistent = true;
    private final Set<String> tags = new LinkedHashSet<>();
    private final StandInDataContainer data = new StandInDataContainer();
    /** The settings only a client would use, such as view range or billboard, by name. */
    final Map<String, Object> properties = new LinkedHashMap<>();

    StandInEntity(StandInWorld world, Location location) {
        this.server = world.server;
        this.id = server.nextEntityId();
        this.world = world;
        this.location = location.clone();
    }

    /** The entity type's name, as the console shows it. */
    abstract String kind();

    /** What the entities verb shows after place and tags. */
    String details() {
        return "";
    }

    static String xyz(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", x, y, z);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        world.remove(this);
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        properties.put("invulnerable", flag);
    }

    @Override
    public void setSilent(boolean flag) {
        properties.put("silent", flag);
    }

    @Override
    public void setGlowing(boolean flag) {
        properties.put("glowing", flag);
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.scheduler().of(this);
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void sendMessage(String message) {
    }

    /**
     * Gives the console kind, such as item_display, rather than the entity's custom or type
     * display name that a real server returns.
     */
    @Override
    public String getName() {
        return kind();
    }

    /**
     * Every check gives false here, even for a permission whose default is true, which a real
     * server grants to an entity without an override.
     */
    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    /** The settings every display keeps; getTransformation hands out a copy, as Paper does. */
    abstract static class Shown extends StandInEntity implements Display {
        private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(),
                new Vector3f(1, 1, 1), new Quaternionf());

        Shown(StandInWorld world, Location location) {
            super(world, location);
        }

        @Override
        String details() {
            Vector3f at = transformation.getTranslation();
            return " translation " + xyz(at.x, at.y, at.z);
        }

        @Override
        public Transformation getTransformation() {
            return copy(transformation);
        }

        @Override
        public void setTransformation(Transformation t) {
            transformation = copy(t);
        }

        private static Transformation copy(Transformation t) {
            return new Transformation(new Vector3f(t.getTranslation()), new Quaternionf(t.getLeftRotation()),
                    new Vector3f(t.getScale()), new Quaternionf(t.getRightRotation()));
        }

        @Override
        public void setInterpolationDuration(int duration) {
            properties.put("interpolation-duration", duration);
        }

        @Override
        public void setInterpolationDelay(int ticks) {
            properties.put("interpolation-delay", ticks);
        }

        @Override
        public void setTeleportDuration(int duration) {
            properties.put("teleport-duration", duration);
        }

        @Override
        public void setViewRange(float range) {
            properties.put("view-range", range);
        }

        @Override
        public void setShadowRadius(float radius) {
            properties.put("shadow-radius", radius);
        }

        @Override
        public void setShadowStrength(float strength) {
            properties.put("shadow-strength", strength);
        }

        @Override
        public void setBillboard(Billboard billboard) {
            properties.put("billboard", billboard);
        }

        @Override
        public void setGlowColorOverride(Color color) {
            properties.put("glow-color-override", color);
        }
    }

    /** An item display. */
    static final class ItemShown extends Shown implements ItemDisplay {
        ItemStack item;

        ItemShown(StandInWorld world, Location location) {
            super(world, location);
        }

        @Override
        String kind() {
            return "item_display";
        }

        @Override
        String details() {
            return " item " + (item == null ? "AIR" : item.getType()) + super.details();
        }

        @Override
        public void setItemStack(ItemStack item) {
            this.item = item == null ? null : item.clone();
        }

        @Override
        public void setItemDisplayTransform(ItemDisplayTransform display) {
            properties.put("item-display-transform", display);
        }
    }

    /** A text display. */
    static final class TextShown extends Shown implements TextDisplay {
        private String text = "";

        TextShown(StandInWorld world, Location location) {
            super(world, location);
        }

        @Override
        String kind() {
            return "text_display";
        }

        @Override
        String details() {
            return " text \"" + StandInServer.plain(text) + "\"" + super.details();
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public void setText(String text) {
            this.text = text == null ? "" : text;
        }

        @Override
        public void setAlignment(TextAlignment alignment) {
            properties.put("alignment", alignment);
        }

        @Override
        public void setDefaultBackground(boolean defaultBackground) {
            properties.put("default-background", defaultBackground);
        }

        @Override
        public void setBackgroundColor(Color color) {
            properties.put("background-color", color);
        }

        @Override
        public void setShadowed(boolean shadow) {
            properties.put("shadowed", shadow);
        }

        @Override
        public void setSeeThrough(boolean seeThrough) {
            properties.put("see-through", seeThrough);
        }
    }

    /** An interaction box. */
    static final class Box extends StandInEntity implements Interaction {
        private float width = 1;
        private float height = 1;

        Box(StandInWorld world, Location location) {
            super(world, location);
        }

        @Override
        String kind() {
            return "interaction";
        }

        @Override
        String details() {
            return String.format(Locale.ROOT, " size %.2fx%.2f", width, height);
        }

        @Override
        public void setInteractionWidth(float width) {
            this.width = width;
        }

        @Override
        public void setInteractionHeight(float height) {
            this.height = height;
        }

        @Override
        public void setResponsive(boolean response) {
            properties.put("responsive", response);
        }
    }

    /** An item lying on the ground. */
    static final class Dropped extends StandInEntity implements Item {
        private final ItemStack item;

        Dropped(StandInWorld world, Location location, ItemStack item) {
            super(world, location);
            this.item = item.clone();
        }

        @Override
        String kind() {
            return "item";
        }

        @Override
        String details() {
            return " item " + item.getAmount() + "x " + item.getType();
        }
    }
}

/*
 * Owns the display entities that show one drop in the world and keeps references to them so they
 * can be posed each frame, relabelled and removed. ensure spawns any missing parts at drop.spot,
 * and pose places the crate, balloons and tethers relative to that spot through Shape. removeAll
 * and the balloon methods take parts down. The balloon and string lists run in parallel, with
 * string i tethering balloon i, so a string is only ever spawned together with its balloon. A
 * missing or invalid crate counts as the whole rig being gone, and ensure rebuilds everything.
 */
package net.beltaza.lootdrop;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The entities that make up one drop: a crate, balloons with their strings, a
 * hologram and a hitbox, built from {@link ItemDisplay}s and friends.
 *
 * <p>Every entity is tagged and carries the drop's session, so a cleanup pass
 * can tell the rig's entities from any others.
 */
final class Rig {

    /** Tag present on every entity the plugin spawns. */
    static final String TAG = "sklootdrop";

    private final Drop drop;
    private final NamespacedKey key;

    /**
     * The crate anchors the rig: spawned() and ensure() both judge the rig by the crate alone.
     */
    private ItemDisplay crate;
    private final List<ItemDisplay> balloons = new ArrayList<>();
    private final List<ItemDisplay> strings = new ArrayList<>();
    private TextDisplay hologram;
    private Interaction hitbox;
    /**
     * The last label asked for. It is kept even while no hologram exists, so a later spawn shows
     * it.
     */
    private String hologramText = "";

    Rig(Drop drop, NamespacedKey key) {
        this.drop = drop;
        this.key = key;
    }

    boolean spawned() {
        // Only the crate is checked, so this reports true even while balloons, hologram or hitbox
        // are missing.
        return crate != null && crate.isValid();
    }

    boolean owns(Entity entity) {
        if (entity == null) {
            return false;
        }
        // equals against a null field is false, so parts not yet spawned simply don't match.
        return entity.equals(crate) || entity.equals(hologram) || entity.equals(hitbox)
                || balloons.contains(entity) || strings.contains(entity);
    }

    boolean isHitbox(Entity entity) {
        return hitbox != null && hitbox.equals(entity);
    }

    /**
     * Spawns whatever part of the rig is not up yet.
     *
     * @param withBalloons whether a freshly spawned crate gets its balloons and strings.
     * @param withHitbox   whether the hitbox and, if enabled, the hologram are spawned.
     */
    void ensure(Pose pose, boolean withBalloons, boolean withHitbox) {
        Look look = drop.type.look;
        World world = drop.spot.getWorld();
        // A drop whose world is not loaded spawns nothing.
        if (world == null) {
            return;
        }

        if (crate == null || !crate.isValid()) {
            // Clears every leftover part first, including a still-valid hologram and hitbox, so a
            // new crate never stands beside parts from an earlier build.
            removeAll();
            crate = item(world, look.crate);
            // A fixed shadow scaled to the crate; none when shadows are off.
            crate.setShadowRadius(look.shadow ? 0.7f * look.crateScale : 0f);
            crate.setShadowStrength(look.shadow ? 0.9f : 0f);
            if (look.glow != null) {
                crate.setGlowing(true);
                crate.setGlowColorOverride(look.glow);
            }
            // Balloons are only added with a fresh crate. Calling ensure again with withBalloons
            // on a standing crate adds none.
            if (withBalloons) {
                for (Look.Balloon balloon : look.balloons) {
                    balloons.add(item(world, balloon.item()));
                    // With a thickness of 0 the strings list stays empty, and pose skips every
                    // tether.
                    if (look.stringThickness > 0) {
                        strings.add(item(world, look.stringItem));
                    }
                }
            }
            // Snaps the new parts into place with no interpolation, so they don't glide in from
            // the spot.
            pose(pose, 0);
        }

        // The hitbox and hologram are checked on every call, so they can be added later to a crate
        // spawned without them.
        if (withHitbox) {
            spawnHitbox(world);
            if (look.hologram && (hologram == null || !hologram.isValid())) {
                spawnHologram(world);
            }
        }
    }

    private ItemDisplay item(World world, ItemStack stack) {
        // The consumer runs before the entity enters the world, so it never appears with default
        // settings.
        return world.spawn(drop.spot, ItemDisplay.class, display -> {
            // The display gets its own copy, so the Look's template stack is never shared between
            // entities.
            display.setItemStack(stack.clone());
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            display.setBillboard(Display.Billboard.FIXED);
            display.setViewRange(drop.type.look.viewRange);
            display.setInterpolationDuration(0);
            display.setTeleportDuration(0);
            mark(display);
        });
    }

    private void spawnHitbox(World world) {
        if (hitbox != null && hitbox.isValid()) {
            return;
        }
        float scale = drop.type.look.crateScale;
        hitbox = world.spawn(drop.spot, Interaction.class, entity -> {
            // The hitbox is never narrower than 0.6, plus a 0.1 margin: crateScale 1.5 gives 1.6,
            // and crateScale 0.4 gives 0.7.
            entity.setInteractionWidth(Math.max(0.6f, scale) + 0.1f);
            entity.setInteractionHeight(Math.max(0.6f, scale) + 0.1f);
            entity.setResponsive(true);
            mark(entity);
        });
    }

    private void spawnHologram(World world) {
        // Placed above the spot by the crate's height plus the configured gap.
        Location at = drop.spot.clone().add(0, drop.type.look.crateScale + drop.type.look.hologramHeight, 0);
        // Captured into a local, so the spawned hologram shows whatever text() last stored.
        String text = hologramText;
        hologram = world.spawn(at, TextDisplay.class, display -> {
            display.setText(text);
            display.setBillboard(Display.Billboard.CENTER);
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            display.setDefaultBackground(false);
            display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            display.setShadowed(true);
            display.setSeeThrough(false);
            display.setViewRange(1.0f);
            display.setInterpolationDuration(0);
            display.setTeleportDuration(0);
            mark(display);
        });
    }

    private void mark(Entity entity) {
        // Non-persistent entities are not saved with their chunk, so a rig is not written to disk.
        entity.setPersistent(false);
        entity.setInvulnerable(true);
        entity.setSilent(true);
        entity.addScoreboardTag(TAG);
        // The session lets a cleanup pass tell which drop an entity belongs to.
        entity.getPersistentDataContainer().set(key, PersistentDataType.STRING, drop.session);
    }

    /**
     * Places the whole rig for one frame.
     *
     * @param pose        where the rig sits in this frame.
     * @param interpolate client interpolation ticks, 0 for an instant snap.
     */
    void pose(Pose pose, int interpolate) {
        Look look = drop.type.look;
        float scale = look.crateScale;
        // Half the crate's size. The crate is offset up by this amount, and the tether anchors are
        // clamped to 80% of it so they stay on the top face.
        float box = scale / 2f;

        if (crate != null && crate.isValid()) {
            Shape.pose(crate, pose.swayX(), pose.height() + box, pose.swayZ(),
                    scale, scale, scale, pose.yaw(), 0, Float.NaN, 0, interpolate);
        }

        // Bounded by both lists, so a Look with fewer balloons than were spawned doesn't index
        // past its end.
        for (int i = 0; i < balloons.size() && i < look.balloons.size(); i++) {
            Look.Balloon balloon = look.balloons.get(i);
            ItemDisplay balloonDisplay = balloons.get(i);
            if (balloonDisplay.isValid()) {
                Shape.pose(balloonDisplay,
                        balloon.x() + pose.swayX(),
                        pose.height() + box + balloon.y() + pose.rise(),
                        balloon.z() + pose.swayZ(),
                        balloon.scale(), balloon.scale(), balloon.scale(),
                        0, 0, Float.NaN, 0, interpolate);
            }

            if (i < strings.size() && strings.get(i).isValid()) {
                // The tether runs from a point on the crate's top face, pulled
                // toward the balloon, to the balloon's underside.
                float anchorX = Math.max(-box * 0.8f, Math.min(box * 0.8f, balloon.x() * 0.35f));
                float anchorZ = Math.max(-box * 0.8f, Math.min(box * 0.8f, balloon.z() * 0.35f));
                float anchorY = scale;
                float pointX = balloon.x();
                float pointY = box + balloon.y() - balloon.scale() / 2f;
                float pointZ = balloon.z();

                float dx = pointX - anchorX;
                float dy = pointY - anchorY;
                float dz = pointZ - anchorZ;
                float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Skips a near-zero tether, which would otherwise divide by a length close to zero
                // when normalising the direction below.
                if (length < 0.05f) {
                    continue;
                }

                // The string item is placed at the tether's midpoint, stretched along Y to the
                // tether's length, and turned so its Y axis points from anchor to balloon.
                Shape.pose(strings.get(i),
                        (anchorX + pointX) / 2f + pose.swayX(),
                        pose.height() + (anchorY + pointY) / 2f,
                        (anchorZ + pointZ) / 2f + pose.swayZ(),
                        look.stringThickness, length, look.stringThickness,
                        0, dx / length, dy / length, dz / length, interpolate);
            }
        }
    }

    /** Removes the strings, leaving the balloons. */
    void dropStrings() {
        for (ItemDisplay string : strings) {
            if (string.isValid()) {
                string.remove();
            }
        }
        // Clearing the list keeps pose from pairing balloons with removed entities.
        strings.clear();
    }

    /** Removes the strings and the balloons. */
    void removeBalloons() {
        dropStrings();
        for (ItemDisplay balloonDisplay : balloons) {
            if (balloonDisplay.isValid()) {
                balloonDisplay.remove();
            }
        }
        // After this hasBalloons() reports false.
        balloons.clear();
    }

    boolean hasBalloons() {
        return !balloons.isEmpty();
    }

    /** Rewrites the label, touching the entity only when the text actually changed. */
    void text(String value) {
        // Stored first, so a hologram spawned later still gets this text.
        hologramText = value;
        if (hologram != null && hologram.isValid() && !value.equals(hologram.getText())) {
            hologram.setText(value);
        }
    }

    void removeAll() {
        if (crate != null && crate.isValid()) {
            crate.remove();
        }
        // Fields are nulled even when the entity was already invalid, so spawned() reports false
        // and ensure rebuilds.
        crate = null;
        removeBalloons();
        if (hologram != null && hologram.isValid()) {
            hologram.remove();
        }
        hologram = null;
        if (hitbox != null && hitbox.isValid()) {
            hitbox.remove();
        }
        hitbox = null;
    }

    /** Entities of this rig that are still valid. */
    int alive() {
        // Counts the parts that are still valid; 0 means nothing of the rig is left in the world.
        int count = 0;
        if (crate != null && crate.isValid()) {
            count++;
        }
        for (ItemDisplay d : balloons) {
            if (d.isValid()) {
                count++;
            }
        }
        for (ItemDisplay d : strings) {
            if (d.isValid()) {
                count++;
            }
        }
        if (hologram != null && hologram.isValid()) {
            count++;
        }
        if (hitbox != null && hitbox.isValid()) {
            count++;
        }
        return count;
    }

    /**
     * One frame of the rig: the crate's height above the spot, its yaw in degrees,
     * the horizontal sway, and the balloons' extra rise.
     */
    record Pose(float height, float yaw, float swayX, float swayZ, float rise) {
        /**
         * A frame at rest on the spot, with no height, yaw, sway or rise.
         */
        static final Pose GROUND = new Pose(0, 0, 0, 0, 0);
    }
}

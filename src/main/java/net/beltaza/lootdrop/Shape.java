/*
 * Moves, scales and rotates display entities by editing the vectors and quaternions inside their
 * Transformation through reflected methods. available must succeed once before pose does anything,
 * because pose returns at once until the methods are resolved. The two volatile flags act as a
 * one-way switch: after a failure in either method, posing stays off and available keeps returning
 * false. The Method fields are written before ready is set, so any thread that sees ready as true
 * also sees them.
 */
package net.beltaza.lootdrop;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;

/**
 * Poses a display by writing into the vectors and quaternions of its current
 * {@link Transformation}, reached through reflection.
 *
 * <p>If the accessors cannot be found or a call fails, posing is switched off
 * and displays simply stay where they were spawned.
 */
final class Shape {

    /**
     * True once every Method below is resolved; cleared again if a pose call fails.
     */
    private static volatile boolean ready;
    /**
     * Set on any failure and never cleared, so resolution is not tried again.
     */
    private static volatile boolean broken;

    private static Method getTranslation;
    private static Method getScale;
    private static Method getLeft;
    private static Method getRight;
    private static Method vecSet;
    private static Method quatIdentity;
    private static Method quatRotationY;
    private static Method quatRotationTo;

    private Shape() {
    }

    /** Resolves the reflective accessors once and reports whether they are usable. */
    static boolean available(Logger logger) {
        if (ready) {
            return true;
        }
        if (broken) {
            return false;
        }
        synchronized (Shape.class) {
            // Checking again under the lock keeps two callers from resolving the methods twice.
            if (ready || broken) {
                return ready;
            }
            try {
                getTranslation = Transformation.class.getMethod("getTranslation");
                getScale = Transformation.class.getMethod("getScale");
                getLeft = Transformation.class.getMethod("getLeftRotation");
                getRight = Transformation.class.getMethod("getRightRotation");

                // The vector and quaternion classes are taken from the getters' return types
                // rather than named, so only the method names and parameter types must match.
                Class<?> vector = getTranslation.getReturnType();
                Class<?> quat = getLeft.getReturnType();
                vecSet = vector.getMethod("set", float.class, float.class, float.class);
                quatIdentity = quat.getMethod("identity");
                quatRotationY = quat.getMethod("rotationY", float.class);
                quatRotationTo = quat.getMethod("rotationTo",
                        float.class, float.class, float.class, float.class, float.class, float.class);
                // Set last, after every Method field is assigned.
                ready = true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // Without the accessors, drops stay on the ground instead of failing.
                broken = true;
                logger.warning("Display transformations are not available on this server (" + e
                        + ") - drops appear on the ground without falling.");
            }
            return ready;
        }
    }

    /**
     * Writes one frame into the display's live transformation.
     *
     * @param upY        when not {@code Float.NaN}, the rotation turns the model's Y
     *                   axis onto ({@code upX}, {@code upY}, {@code upZ}). Otherwise
     *                   {@code yaw}, in degrees, is applied around Y.
     * @param transition client interpolation, 0 for an instant snap.
     */
    static void pose(Display display,
                     float x, float y, float z,
                     float width, float height, float depth,
                     float yaw,
                     float upX, float upY, float upZ,
                     int transition) {
        if (!ready) {
            return;
        }
        try {
            Transformation transform = display.getTransformation();

            // The translation and scale objects are edited in place, and the same Transformation
            // is written back below.
            vecSet.invoke(getTranslation.invoke(transform), x, y, z);
            vecSet.invoke(getScale.invoke(transform), width, height, depth);

            Object left = getLeft.invoke(transform);
            if (!Float.isNaN(upY)) {
                // Turn the model's Y axis along the given direction.
                quatRotationTo.invoke(left, 0f, 1f, 0f, upX, upY, upZ);
            } else if (yaw != 0f) {
                quatRotationY.invoke(left, (float) Math.toRadians(yaw));
            } else {
                quatIdentity.invoke(left);
            }
            // The right rotation is always reset to identity.
            quatIdentity.invoke(getRight.invoke(transform));

            // Start the interpolation now, over the given number of ticks.
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(Math.max(0, transition));
            display.setTransformation(transform);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // On any failure, posing is switched off for the rest of the run.
            broken = true;
            // With ready cleared and broken set, available returns false from then on.
            ready = false;
        }
    }
}

/*
 * Stand-in for Paper 1.21's org.bukkit.util.Transformation: a display entity's translation,
 * rotations and scale. The getters hand out the held JOML objects themselves, not copies, because
 * the plug-in's Shape edits them in place and writes the same Transformation back.
 */
package org.bukkit.util;

import java.util.Objects;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * An affine transformation: translation, left rotation, scale, right rotation.
 */
public class Transformation {

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = Objects.requireNonNull(translation, "translation");
        this.leftRotation = Objects.requireNonNull(leftRotation, "leftRotation");
        this.scale = Objects.requireNonNull(scale, "scale");
        this.rightRotation = Objects.requireNonNull(rightRotation, "rightRotation");
    }

    public Vector3f getTranslation() {
        return translation;
    }

    public Quaternionf getLeftRotation() {
        return leftRotation;
    }

    public Vector3f getScale() {
        return scale;
    }

    public Quaternionf getRightRotation() {
        return rightRotation;
    }
}

/* Stand-in for Paper 1.21's org.bukkit.entity.Display: the shared display settings the plug-in writes. */
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

/** An entity that only shows something. */
public interface Display extends Entity {

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int duration);

    void setInterpolationDelay(int ticks);

    void setTeleportDuration(int duration);

    void setViewRange(float range);

    void setShadowRadius(float radius);

    void setShadowStrength(float strength);

    void setBillboard(Billboard billboard);

    void setGlowColorOverride(Color color);

    /** How the display turns to face the viewer. */
    enum Billboard { FIXED, CENTER }
}

/* Stand-in for Paper 1.21's org.bukkit.entity.TextDisplay: its text and look. */
package org.bukkit.entity;

import org.bukkit.Color;

/** A display showing text. */
public interface TextDisplay extends Display {

    String getText();

    void setText(String text);

    void setAlignment(TextAlignment alignment);

    void setDefaultBackground(boolean defaultBackground);

    void setBackgroundColor(Color color);

    void setShadowed(boolean shadow);

    void setSeeThrough(boolean seeThrough);

    /** How lines line up. */
    enum TextAlignment { CENTER }
}

/* Stand-in for Paper 1.21's org.bukkit.entity.Interaction: the clickable box. */
package org.bukkit.entity;

/** An invisible box that players can click and hit. */
public interface Interaction extends Entity {

    void setInteractionWidth(float width);

    void setInteractionHeight(float height);

    void setResponsive(boolean response);
}

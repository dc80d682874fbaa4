/* Stand-in for Paper 1.21's org.bukkit.entity.Entity: place, life, tags, flags and Paper's entity scheduler. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;

/** Anything that exists in a world besides blocks. */
public interface Entity extends CommandSender, PersistentDataHolder {

    Location getLocation();

    World getWorld();

    boolean isValid();

    void remove();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    void setPersistent(boolean persistent);

    void setInvulnerable(boolean flag);

    void setSilent(boolean flag);

    void setGlowing(boolean flag);

    EntityScheduler getScheduler();
}

/* Stand-in for Paper 1.21's org.bukkit.OfflinePlayer: its id. */
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {

    UUID getUniqueId();
}

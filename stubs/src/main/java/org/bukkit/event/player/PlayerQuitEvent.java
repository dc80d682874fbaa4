/* Stand-in for Paper 1.21's org.bukkit.event.player.PlayerQuitEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player left the server. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
    }
}

/* Stand-in for Paper 1.21's org.bukkit.entity.Player, with its nested class Player.Spigot for the action bar. */
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

/** A player online. */
public interface Player extends HumanEntity, OfflinePlayer {

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, String sound, float volume, float pitch);

    boolean canSee(Player player);

    void updateInventory();

    Spigot spigot();

    /** Spigot's extra calls; the server overrides what it supports. */
    class Spigot {

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}

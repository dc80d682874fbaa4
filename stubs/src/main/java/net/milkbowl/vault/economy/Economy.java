/* Stand-in for Vault's net.milkbowl.vault.economy.Economy: the calls the economy hook makes. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy plug-in as Vault presents it. */
public interface Economy {

    String getName();

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}

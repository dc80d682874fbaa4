/*
 * Pays money through Vault's Economy service when one is installed, and formats amounts for
 * messages.
 */
package net.beltaza.lootdrop.lib.economy;

import java.util.Locale;

import net.beltaza.lootdrop.lib.SKLookup;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The Vault economy, if there is one.
 */
public final class EconomyHook {

    /** How a payment went. */
    public enum Outcome {
        NO_ECONOMY,
        NOT_AN_AMOUNT,
        REFUSED,
        DONE
    }

    /** A payment's outcome; the reason is the economy's message when it refused. */
    public record Booking(Outcome outcome, String reason) {

        public boolean refused() {
            return outcome == Outcome.REFUSED;
        }

        public boolean done() {
            return outcome == Outcome.DONE;
        }
    }

    private final Plugin plugin;
    /** Set once by hook() during enable, then only read. */
    private volatile Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    public void hook() {
        // Without Vault its classes are absent, so the service is only asked for when it is in.
        if (SKLookup.find("Vault") != null) {
            RegisteredServiceProvider<Economy> service = Bukkit.getServicesManager().getRegistration(Economy.class);
            economy = service == null ? null : service.getProvider();
        }
        plugin.getLogger().info(economy == null ? "No Vault economy found - money in loot is not paid."
                : "Vault economy hooked: " + economy.getName() + ".");
    }

    public Booking credit(Player player, double amount) {
        Economy bank = economy;
        if (bank == null) {
            return new Booking(Outcome.NO_ECONOMY, null);
        }
        if (!(amount > 0) || !Double.isFinite(amount)) {
            return new Booking(Outcome.NOT_AN_AMOUNT, null);
        }
        EconomyResponse response = bank.depositPlayer(player, amount);
        return response.transactionSuccess() ? new Booking(Outcome.DONE, null)
                : new Booking(Outcome.REFUSED, response.errorMessage);
    }

    /** Two decimals with grouping, e.g. 1,250.00, the same on every server locale. */
    public static String format(double amount) {
        return String.format(Locale.ROOT, "%,.2f", amount);
    }
}

/*
 * The stand-in server's Vault economy: a balance per player in memory, with a cap so a refused
 * deposit can be seen too.
 */
package net.beltaza.lootdrop.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** Balances by player id; a deposit past {@link #LIMIT} is refused. */
final class StandInEconomy implements Economy {

    static final double LIMIT = 1_000_000;

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    double balance(UUID player) {
        return balances.getOrDefault(player, 0.0);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double now = balance(player.getUniqueId());
        if (amount < 0 || now + amount > LIMIT) {
            return new EconomyResponse(0, now, ResponseType.FAILURE,
                    amount < 0 ? "Cannot deposit negative funds" : "Balance may not pass 1,000,000.00");
        }
        balances.put(player.getUniqueId(), now + amount);
        return new EconomyResponse(amount, now + amount, ResponseType.SUCCESS, null);
    }
}

/*
 * Registers a PlaceholderAPI expansion under the identifier sklootdrop and hands each request's
 * text after the prefix to plugin.placeholder. register() returns whether the registration
 * succeeded.
 */
package net.beltaza.lootdrop;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** The %sklootdrop_...% PlaceholderAPI expansion. */
final class LootDropPlaceholders extends PlaceholderExpansion {

    private final LootDropPlugin plugin;

    private LootDropPlaceholders(LootDropPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(LootDropPlugin plugin) {
        return new LootDropPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "sklootdrop";
    }

    @Override
    public String getAuthor() {
        return "Example Team";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return plugin.placeholder(player, params);
    }
}

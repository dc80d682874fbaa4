/*
 * Holds the shared start and stop sequence and the chat message helpers of the plugin. onEnable()
 * loads settings.yml and hooks the economy before calling start(), so subclasses can rely on
 * config() and economy() being set there. Any exception from start() is logged, and the plugin
 * then disables itself.
 */
package net.beltaza.lootdrop;

import java.util.Map;

import net.beltaza.lootdrop.lib.SKModule;
import net.beltaza.lootdrop.lib.config.ConfigFile;
import net.beltaza.lootdrop.lib.economy.EconomyHook;
import net.beltaza.lootdrop.lib.platform.Startup;
import net.beltaza.lootdrop.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * The common base of the plugin: loads settings.yml, hooks the economy,
 * runs {@link #start()} and disables the plugin if the start fails.
 * Also sends the configured chat messages.
 */
public abstract class LootDropBase extends SKModule {

    /**
     * Volatile because reloadConfigFile() swaps in a whole new object, and a thread reading it
     * after the swap should see the new file.
     */
    private volatile ConfigFile config;
    private EconomyHook economy;

    /**
     * The class-specific part of the start. Throwing aborts the load
     * loudly (see {@link #onEnable()}).
     */
    protected abstract void start() throws Exception;

    /** The class-specific part of the stop. */
    protected void stop() {
    }

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true);
        economy = new EconomyHook(this);
        economy.hook();
        try {
            start();
            // Startup.melde is reached only when start() finished without throwing.
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    // -------------------------------------------------------------- accessors

    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }

    /**
     * Replaces the file object rather than changing it, so code still holding the old one keeps
     * the old values.
     */
    protected void reloadConfigFile() {
        this.config = new ConfigFile(this, "settings.yml").load(true);
    }

    // ------------------------------------------------------------------------- texts

    /** The configured prefix, empty if unset. */
    protected String prefix() {
        String value = config.yaml().getString("prefix", "");
        return value == null ? "" : value;
    }

    /** The {@code messages.<key>} entry with prefix and placeholders. Empty strings are not sent. */
    public void message(CommandSender to, String key, Map<String, String> values) {
        // A missing or empty message key sends nothing, so a message can be turned off by setting
        // it to an empty string.
        String text = config.yaml().getString("messages." + key, "");
        if (text == null || text.isEmpty()) {
            return;
        }
        // The prefix is joined before placeholders are applied, so placeholders inside the prefix
        // are filled in too.
        to.sendMessage(Text.chat(Text.apply(prefix() + text, values)));
    }

    public void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }

    /** The {@code messages.<key>} entry with placeholders, without prefix. */
    String text(String key, Map<String, String> values) {
        String raw = config.yaml().getString("messages." + key, "");
        return raw == null ? "" : Text.apply(raw, values);
    }
}

/*
 * Loads a menu YAML file, builds its MenuConfig from menu.layout, and finds the layout slots that
 * hold the list's content symbol. Everything is read once in the constructor, and the getters only
 * hand back those values. Problems in the configuration are logged as warnings rather than
 * stopping the load.
 */
package net.beltaza.lootdrop;

import java.util.List;

import net.beltaza.lootdrop.lib.config.ConfigFile;
import net.beltaza.lootdrop.lib.gui.MenuConfig;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A loaded menu file: the menu config plus the slots its list lives in.
 *
 * <p>The list area is not a range or a singular slot but a character in the
 * layout, so an operator can move, grow or split it by editing the picture.
 */
public final class MenuFile {

    private final MenuConfig config;
    private final YamlConfiguration yaml;
    private final char contentSymbol;
    private final List<Integer> contentSlots;

    public MenuFile(Plugin plugin, String resourceName) {
        this.yaml = new ConfigFile(plugin, resourceName).load(true, "items").yaml();
        this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());

        String symbol = yaml.getString("menu.content-symbol", "o");
        // Only the first character counts, so "ab" uses 'a'; a missing or empty value falls back
        // to 'o'.
        this.contentSymbol = symbol == null || symbol.isEmpty() ? 'o' : symbol.charAt(0);
        // Copied into an immutable list, so callers of contentSlots() cannot change it.
        this.contentSlots = List.copyOf(config.layout().slotsOf(contentSymbol));

        if (contentSlots.isEmpty()) {
            plugin.getLogger().warning(resourceName + ": the layout has no '" + contentSymbol
                    + "' slots, so the list stays empty. Put the content symbol in the layout.");
        }
        // This clash is warned about but kept.
        if (contentSymbol == config.fillerSymbol()) {
            plugin.getLogger().warning(resourceName + ": menu.content-symbol is the same character as"
                    + " menu.filler-symbol, so the whole background is list space.");
        }
    }

    public MenuConfig config() {
        return config;
    }

    public List<Integer> contentSlots() {
        return contentSlots;
    }

    String title() {
        return config.title();
    }

    int rows() {
        return config.rows();
    }

    char contentSymbol() {
        return contentSymbol;
    }

    YamlConfiguration yaml() {
        return yaml;
    }
}

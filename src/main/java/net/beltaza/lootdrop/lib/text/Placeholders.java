/*
 * Fills PlaceholderAPI placeholders in menu texts when PlaceholderAPI is installed.
 */
package net.beltaza.lootdrop.lib.text;

import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import net.beltaza.lootdrop.lib.SKLookup;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI for menu texts. Menus are drawn for no one in particular, so no player is given.
 */
public final class Placeholders {

    private Placeholders() {
    }

    public static String imMenue(String text) {
        // Checked first: without PlaceholderAPI its class must never be touched.
        return SKLookup.find("PlaceholderAPI") == null ? text
                : PlaceholderAPI.setPlaceholders((OfflinePlayer) null, text);
    }

    public static List<String> imMenue(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(imMenue(line));
        }
        return out;
    }
}

/*
 * Chat text helpers: & colour codes, %key% placeholders, stripping colours, and the action bar.
 */
package net.beltaza.lootdrop.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Turns configured texts into what players see.
 */
public final class Text {

    private Text() {
    }

    public static String chat(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Replaces each %key% whose key is in the map. Anything else stays as written: a lone %, or a
     * %word% that is no key, so "%d%d" gives "1d" and "%percent%%" gives "75%".
     */
    public static String apply(String text, Map<String, String> values) {
        StringBuilder out = new StringBuilder(text.length());
        int at = 0;
        while (at < text.length()) {
            int open = text.indexOf('%', at);
            int close = open < 0 ? -1 : text.indexOf('%', open + 1);
            if (close < 0) {
                break;
            }
            String value = values.get(text.substring(open + 1, close));
            if (value == null) {
                // Not a key: keep the first % and let the second one start the next try.
                out.append(text, at, open + 1);
                at = open + 1;
            } else {
                out.append(text, at, open).append(value);
                at = close + 1;
            }
        }
        return out.append(text, at, text.length()).toString();
    }

    /** Removes & codes as well as ready colours, so raw config texts can go to the console. */
    public static String strip(String text) {
        return ChatColor.stripColor(chat(text));
    }

    /** The Spigot chat API, which Paper keeps as well. */
    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }

    public static String item(String text) {
        return chat(text);
    }

    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(chat(line));
        }
        return out;
    }
}

/*
 * The stand-in server's player: operator status, permissions from the plug-ins' plugin.yml
 * defaults, an inventory, the open view, and every message, title, action bar, sound and menu
 * that reaches them printed as one line that starts with their name.
 */
package net.beltaza.lootdrop.standin;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A player online; the id is the offline-mode one, so it stays the same across restarts. */
final class StandInPlayer extends StandInEntity implements Player {

    private final String name;
    private final UUID id;
    final boolean op;
    private final StandInInventory inventory;
    /** The view when nothing else is open: the 2x2 crafting grid over their own inventory. */
    private final InventoryView own;
    private InventoryView view;

    StandInPlayer(StandInWorld world, Location location, String name, boolean op) {
        super(world, location);
        this.name = name;
        this.op = op;
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        inventory = new StandInInventory(36, this, name);
        own = new StandInInventory.View(new StandInInventory(5, this, "Crafting"), inventory, this);
        view = own;
    }

    /** Prints what reached the player: their name, what it was, and its text without colours. */
    void say(String what, String text) {
        server.print(name + " " + what + ": " + StandInServer.plain(text));
    }

    @Override
    String kind() {
        return "player";
    }

    @Override
    String details() {
        return op ? " op" : "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.allowed(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        say("chat", message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        say("title", title + " / " + subtitle);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        say("sound", String.format(Locale.ROOT, "%s volume %.1f pitch %.1f", sound, volume, pitch));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                say(position == ChatMessageType.ACTION_BAR ? "actionbar" : "chat", BaseComponent.toLegacyText(components));
            }
        };
    }

    @Override
    public boolean canSee(Player player) {
        return true;
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        view = new StandInInventory.View(top, inventory, this);
        say("menu", top instanceof StandInInventory made ? made.title : "inventory");
        return view;
    }

    @Override
    public void closeInventory() {
        if (view != own) {
            view = own;
            say("menu", "closed");
        }
    }
}

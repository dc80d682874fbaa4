/*
 * Job 6 and its rules: players claim open drops by right click and by hit; falling, sealed, gone,
 * full-inventory and economy refusals; what does not fit lands beside the player.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Claiming a drop: what the winner gets, what others hear, and each refusal. */
class ClaimTest {

    @Test
    void useAndHitClaimTheLoot(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir)) {
            // Two quick drops run at once, the second placed at 30 30 by the coordinate arguments.
            stage.run("join Alex", "join Bob", "lootdrop start quick", "lootdrop start quick 30 30");
            stage.await("Quick at 5 64 5 is open", 5);
            stage.await("Quick at 30 64 30 is open", 5);
            // A use on the chest item entity at the first drop's centre is a right-click claim.
            // The winner gets money, items, the description line and a sound in one reply.
            String used = stage.run("use Bob " + stage.entity("item CHEST", "world 5.50 64.00 5.50"));
            for (String line : new String[] {"Bob chat: [LootDrop] You opened Quick!", "Bob chat: [LootDrop] + $25.00",
                "Bob chat: [LootDrop] + 3x Diamond", "Bob chat: [LootDrop] + Two loaves",
                "Bob sound: minecraft:entity.player.levelup"}) {
                assertTrue(used.contains(line), line + " in\n" + used);
            }
            // Other players hear of the claim in chat, and the drop's command reward shows up as
            // the give message.
            stage.await("Alex chat: [LootDrop] Bob claimed Quick!", 3);
            stage.await("Gave 2 [BREAD] to Bob", 3);
            // A hit on the interaction entity of the second drop claims that drop too.
            String hit = stage.run("hit Bob " + stage.entity("interaction world 30.50 64.00 30.50"));
            assertTrue(hit.contains("Bob chat: [LootDrop] You opened Quick!"), hit);
            // Both claimed drops remove all their entities.
            stage.poll("entities", "No entities.");
            // Two claims of 3 diamonds give 6, two of 2 bread give 4, and two payouts of 25 give
            // 50.00.
            String inv = stage.poll("inv Bob", "slot 1: 4x BREAD");
            assertTrue(inv.contains("slot 0: 6x DIAMOND"), inv);
            assertTrue(stage.run("balance Bob").contains("Bob has 50.00."));
            stage.poll("papi Bob %sklootdrop_claimed%", "papi: 2");
        }
    }

    @Test
    void claimOutcomes(@TempDir Path dir) throws Exception {
        // inventory-full: refuse is set before the Stage starts, so it applies from enable.
        Path folder = Files.createDirectories(dir.resolve("plugins/SKLootDrop"));
        Files.writeString(folder.resolve("settings.yml"), "claim:\n  inventory-full: refuse\n");
        // Rich lands at the fixed point 40 40 after a 1 second fall and has no sealed time.
        String drops = Stage.QUICK + """

                  rich: {name: Rich, where: {mode: points, points: ['40 40']}, fall: {height: 5, seconds: 1}, protection-seconds: 0}
                """;
        // Rich always pays 2000000, above the 1,000,000.00 balance limit the refusal message
        // names.
        String loot = Stage.LOOT + "\n  rich: {entries: {pile: {always: true, money: 2000000}}}\n";
        try (Stage stage = new Stage(dir, drops, loot)) {
            stage.run("join Bob", "join Cara", "lootdrop start quick", "lootdrop start rich");
            stage.await("Started Quick (#", 5);
            String crate = stage.entity("item CHEST", "world 5.50 64.00 5.50");
            // While the crate is still falling, a claim is refused.
            assertTrue(stage.run("use Bob " + crate).contains("Bob chat: [LootDrop] Quick is still falling."));
            stage.await("Quick landed at 5 64 5", 5);
            String sealed = stage.run("use Bob " + crate);
            // Once landed, the quick drop stays sealed for 1 s before anyone can open it.
            assertTrue(sealed.contains("Bob chat: [LootDrop] Quick is sealed - it opens in 1s."), sealed);
            // 2304 stone is 36 stacks of 64, enough to fill every storage slot. The 3 diamonds
            // then need 1 free slot, which refuse mode demands.
            stage.run("give Bob stone 2304");
            stage.await("Quick at 5 64 5 is open", 5);
            assertTrue(stage.run("use Bob " + crate).contains("Bob chat: [LootDrop] Free 1 slot(s) to open Quick."));
            stage.await("Rich landed at 40 64 40", 5);
            String refused = stage.run("use Cara " + stage.entity("item CHEST", "world 40.50"));
            // The failed payout refuses Cara's claim, and her balance stays 0.00.
            assertTrue(refused.contains("Cara chat: [LootDrop] The payout failed: Balance may not pass 1,000,000.00"), refused);

            Path settings = folder.resolve("settings.yml");
            // Switching to drop and reloading changes the rule for the drop that is already open.
            Files.writeString(settings, Files.readString(settings).replace("inventory-full: refuse", "inventory-full: drop"));
            stage.run("lootdrop reload");
            // The quick Drop is taken after the reload so the same object can be claimed again
            // directly once its entities are gone.
            Drop drop = stage.plugin.drops().running().stream().filter(d -> d.type.id.equals("quick")).findFirst().orElseThrow();
            String paid = stage.run("use Bob " + crate);
            assertTrue(paid.contains("Dropped 3x DIAMOND at"), paid);
            // In drop mode the 3 diamonds that did not fit are dropped by the player instead of
            // refusing the claim.
            assertTrue(paid.contains("Bob chat: [LootDrop] 3 item(s) did not fit and lie beside you."), paid);
            String balances = stage.run("balance Bob", "balance Cara");
            // Bob is still paid his 25 when his items land on the ground.
            assertTrue(balances.contains("Bob has 25.00.") && balances.contains("Cara has 0.00."), balances);
            Player cara = stage.server.getOnlinePlayers().stream().filter(p -> p.getName().equals("Cara")).findFirst().orElseThrow();
            // mark is the output size before the call, so since(mark) reads only the lines it
            // produces.
            int mark = stage.server.output().size();
            // Calling claim on the already-claimed Drop skips the entity lookup and reaches the
            // already-gone refusal.
            stage.plugin.drops().claim(cara, drop);
            assertTrue(stage.since(mark).contains("Cara chat: [LootDrop] This drop is already gone."));
        }
    }
}

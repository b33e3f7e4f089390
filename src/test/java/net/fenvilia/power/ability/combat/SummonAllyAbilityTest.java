/*
 * Checks summon_ally. On an enabled tick, each grant spawns companions owned by the player under
 * its channel, never leaving more than max_owned alive in that channel. A grant with remove set
 * discards that channel's companions and leaves other channels as they are.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.entity.HumanoidCompanion;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** summon_ally: spawns owned companions per channel up to max_owned, and removes a channel on request. */
class SummonAllyAbilityTest {
    /**
     * Collects the living companions of one channel by scanning every entity in the level.
     */
    private static List<HumanoidCompanion> companions(ServerPlayer player, String channel) {
        List<HumanoidCompanion> found = new ArrayList<>();
        for (var entity : player.level().getAllEntities())
            if (entity instanceof HumanoidCompanion companion && companion.isAlive() && companion.channel().equals(channel)) found.add(companion);
        return found;
    }

    @Test
    void spawnsUpToTheCapPerChannelAndRemoveDiscardsTheChannel() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "guards", "{\"type\":\"fenvilia:summon_ally\",\"channel\":\"guards\",\"count\":3,\"max_owned\":2}");
        PowerTestGame.grant(player, "scout", "{\"type\":\"fenvilia:summon_ally\",\"channel\":\"scouts\"}");
        PowerTestGame.tick(player, 1);
        // A count of 3 asks for three companions, but a max_owned of 2 caps the channel at two.
        assertEquals(2, companions(player, "guards").size());
        // The scout grant sets neither count nor max_owned, and spawns one companion.
        assertEquals(1, companions(player, "scouts").size());
        companions(player, "guards").forEach(c -> assertEquals(true, c.isOwnedBy(player)));
        PowerTestGame.grant(player, "dismiss", "{\"type\":\"fenvilia:summon_ally\",\"channel\":\"guards\",\"remove\":true}");
        // The dismiss grant empties guards on its tick, while scouts keep their single companion.
        PowerTestGame.tick(player, 1);
        assertEquals(0, companions(player, "guards").size());
        assertEquals(1, companions(player, "scouts").size());
    }
}

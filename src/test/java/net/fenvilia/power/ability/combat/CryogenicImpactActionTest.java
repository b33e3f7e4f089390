/*
 * Checks the cryogenic_impact action by decoding it with a given owner and mode, then executing it
 * with a zombie as the context entity. Zombies placed along the x axis at set distances show which
 * entities the freeze reaches. The return value of execute shows whether the action ran.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.SerumEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import org.junit.jupiter.api.Test;

/** cryogenic_impact: a blast hit on a living target freezes everyone within three blocks of it but the caster. */
class CryogenicImpactActionTest {
    private static Zombie zombie(ServerPlayer player, double x) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(x, 64, 0);
        player.level().addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Builds the action with size 2, non-permanent, freezing for 60 ticks, with the caster's UUID
     * given as the owner string.
     */
    private static Action impact(UUID owner, String mode) {
        return PowerTestGame.decode(Action.CODEC, "{\"type\":\"fenvilia:cryogenic_impact\",\"owner\":\"" + owner
                + "\",\"mode\":\"" + mode + "\",\"size\":2,\"permanent\":false,\"freeze_ticks\":60}");
    }

    @Test
    void blastOnATargetFreezesItsSurroundingsExceptTheCaster() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(11, 64, 0);
        // Measured from the hit zombie at x 10, the caster is 1 block away, near is 2.5 and far is
        // 6. Only far lies past three blocks, and the caster is excluded as the owner.
        Zombie hit = zombie(player, 10), near = zombie(player, 12.5), far = zombie(player, 16);
        assertTrue(impact(player.getUUID(), "blast").execute(DataContext.forEntity(hit)));
        // The frozen effect's duration equals freeze_ticks, which is 60.
        assertEquals(60, hit.getEffect(SerumEffects.FROZEN).getDuration());
        assertTrue(near.hasEffect(SerumEffects.FROZEN));
        assertFalse(far.hasEffect(SerumEffects.FROZEN));
        assertFalse(player.hasEffect(SerumEffects.FROZEN));
    }

    @Test
    void otherModesOnlyGiveFeedbackAndAnAbsentOwnerDoesNothing() {
        ServerPlayer player = PowerTestGame.player();
        Zombie hit = zombie(player, 10);
        assertTrue(impact(player.getUUID(), "icicle").execute(DataContext.forEntity(hit)));
        assertFalse(hit.hasEffect(SerumEffects.FROZEN));
        // A random UUID matches no present owner, so execute returns false and nothing is frozen.
        assertFalse(impact(UUID.randomUUID(), "blast").execute(DataContext.forEntity(hit)));
        assertFalse(hit.hasEffect(SerumEffects.FROZEN));
    }
}

/*
 * Checks target_hold. On its first tick it grabs the living entity the caster looks at and places
 * it on the aim line at the hold distance, with its centre at eye height. It lets go once the
 * target is beyond the leash. With smooth_motion the held entity moves toward the hold point in
 * steps instead, and a step that would end inside a block is not taken.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** target_hold: grabs the aimed living entity and keeps its middle on the caster's aim line at the hold distance. */
class TargetHoldAbilityTest {
    @Test
    void holdsTheAimedTargetInFrontOfTheCasterUntilItBreaksTheLeash() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        player.setYRot(0F);
        player.setXRot(0F);
        Zombie target = new Zombie(EntityType.ZOMBIE, player.level());
        target.setPos(0, 64, 2);
        player.level().addFreshEntity(target);
        PowerTestGame.grant(player, "grab", "{\"type\":\"fenvilia:target_hold\",\"distance\":1.5}");
        PowerTestGame.tick(player, 1);
        // The zombie starts 2 blocks ahead and is moved to the hold distance of 1.5 along +Z.
        assertEquals(1.5, target.getZ(), 1e-6);
        // Feet at eye height minus half the box height put the middle of the box on the eye-level
        // aim line.
        assertEquals(player.getEyeY() - target.getBbHeight() / 2, target.getY(), 1e-6);
        assertTrue(TargetHoldAbility.held(target));
        // The leash is range + distance + 2 = 6 blocks.
        target.setPos(0, 64, 7);
        // At 7 blocks, past the leash, the tick lets go instead of pulling the target back.
        PowerTestGame.tick(player, 1);
        assertEquals(7, target.getZ(), 1e-6);
        assertFalse(TargetHoldAbility.held(target));
    }

    @Test
    void smoothMotionDoesNotStepAHeldPlayerIntoAWall() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 10);
        Zombie caster = new Zombie(EntityType.ZOMBIE, player.level());
        caster.setPos(0, 64, 0);
        player.level().addFreshEntity(caster);
        // The hold point is clear, but this tick's two-block step ends in the obsidian.
        player.level().setBlockAndUpdate(new BlockPos(0, 64, 8), Blocks.OBSIDIAN.defaultBlockState());
        // The caster is a zombie at the origin, and a range of 12 covers the player 10 blocks
        // away.
        PowerTestGame.grant(caster, "grab", "{\"type\":\"fenvilia:target_hold\",\"range\":12,\"distance\":3,\"smooth_motion\":true}");
        PowerTestGame.tick(caster, 1);
        assertTrue(TargetHoldAbility.held(player));
        // The hold still takes the player, but it stays at z = 10 because its step would end in
        // the obsidian at z = 8.
        assertEquals(10, player.getZ(), 1e-6);
    }
}

/*
 * Checks teleport cast by a zombie on the test server's overworld, facing +z with yaw and pitch 0.
 * With open air ahead it must jump the full range along the look and move zombies within
 * carry_radius by the same step. With a block in the way it must stop short of the block.
 */
package net.fenvilia.power.ability.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.TestGame;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** teleport moves its caster to where it aims, bringing living entities within carry_radius along. Mobs pay no stamina. */
class TeleportAbilityTest {
    private static Zombie zombie(ServerLevel level, double x, double y, double z) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setPos(x, y, z);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void aMissJumpsTheRangeAlongTheLookCarryingOnlyNearbyEntities() {
        ServerLevel level = TestGame.server().overworld();
        Zombie caster = zombie(level, 0.5, 70, 0.5);
        // near is 1 block from the caster, inside carry_radius 2; far is 4 blocks away, outside
        // it.
        Zombie near = zombie(level, 1.5, 70, 0.5);
        Zombie far = zombie(level, 4.5, 70, 0.5);
        caster.setYRot(0F);
        caster.setXRot(0F);
        PowerTestGame.grant(caster, "blink", "{\"type\":\"fenvilia:teleport\",\"range\":6,\"carry_radius\":2}");
        PowerTestGame.tick(caster, 1);
        // The look is (0, 0, 1), so the step is (0, 0, 6) and the caster lands at (0.5, 70, 6.5).
        Vec3 step = caster.getLookAngle().scale(6);
        assertEquals(0, caster.position().subtract(new Vec3(0.5, 70, 0.5).add(step)).length(), 1e-6);
        // near moves by the same step, keeping its offset from the caster.
        assertEquals(0, near.position().subtract(new Vec3(1.5, 70, 0.5).add(step)).length(), 1e-6);
        assertEquals(new Vec3(4.5, 70, 0.5), far.position());
    }

    @Test
    void aWallInTheWayStopsTheCasterInFrontOfIt() {
        ServerLevel level = TestGame.server().overworld();
        // Obsidian at (0, 71, 4) fills x 0 to 1, y 71 to 72 and z 4 to 5, across the caster's eye
        // line and within range 10.
        level.setBlockAndUpdate(new BlockPos(0, 71, 4), Blocks.OBSIDIAN.defaultBlockState());
        Zombie caster = zombie(level, 0.5, 70, 0.5);
        caster.setYRot(0F);
        caster.setXRot(0F);
        PowerTestGame.grant(caster, "blink", "{\"type\":\"fenvilia:teleport\",\"range\":10}");
        PowerTestGame.tick(caster, 1);
        // The caster ends half a block short of the wall's near face at z 4, at (0.5, 71, 3.5).
        assertEquals(new Vec3(0.5, 71, 3.5), caster.position());
    }
}

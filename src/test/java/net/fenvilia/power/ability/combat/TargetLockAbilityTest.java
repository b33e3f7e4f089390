/*
 * Checks that target_lock, granted with a 5-degree turn limit to a player at the origin facing +z,
 * stores the entity id of the zombie inside its cone under LOCKED_TARGET. It turns the player's
 * yaw toward that zombie by at most 5 degrees a tick until the yaw matches, and drops the lock
 * once that zombie is removed.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

/** target_lock: acquires the living target nearest the crosshair inside the cone and turns the caster toward it. */
class TargetLockAbilityTest {
    /**
     * Spawns a zombie at the player's height, y 64, so the yaw toward it depends only on its x and
     * z.
     */
    private static Zombie zombie(ServerPlayer player, double x, double z) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(x, 64, z);
        player.level().addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void locksTheTargetInsideTheConeAndTurnsAtMostTurnDegreesATick() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        player.setYRot(0F);
        player.setXRot(0F);
        // With yaw 0 the look points along +z, so (3, 8) lies about 20.6 degrees off the look,
        // inside the cone, while (8, 0) lies 90 degrees off, outside it.
        Zombie ahead = zombie(player, 3, 8);
        zombie(player, 8, 0);
        AbilityInstance<?> lock = PowerTestGame.grant(player, "lock", "{\"type\":\"fenvilia:target_lock\",\"turn_degrees\":5}")
                .getAbilities().get("lock");
        PowerTestGame.tick(player, 1);
        assertEquals(ahead.getId(), lock.getOrDefault(FenviliaAbilities.LOCKED_TARGET.get(), -1));
        // The wanted yaw is about -20.6, so the first tick is clamped to the 5-degree limit.
        assertEquals(-5F, player.getYRot(), 1e-4, "yaw turns toward -x by the clamp");
        PowerTestGame.tick(player, 10);
        // Yaw toward a direction (dx, dz) is atan2(-dx, dz) in degrees; ten more ticks allow up to
        // 50 degrees, enough to reach it.
        double yaw = Math.toDegrees(Math.atan2(-(ahead.getBoundingBox().getCenter().x), ahead.getBoundingBox().getCenter().z));
        assertEquals(yaw, player.getYRot(), 1e-3);
        ahead.discard();
        PowerTestGame.tick(player, 1);
        // With the locked zombie gone nothing else qualifies, so the lookup falls back to the -1
        // default.
        assertEquals(-1, lock.getOrDefault(FenviliaAbilities.LOCKED_TARGET.get(), -1), "the other zombie is outside the cone");
    }
}

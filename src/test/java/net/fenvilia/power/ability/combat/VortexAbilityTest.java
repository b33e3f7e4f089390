/*
 * Checks vortex with an armor stand as the anchor at the origin and the field anchored to its
 * owner, against zombies on the +x axis at 1, 4, 7 and 9 blocks. One anchor tick must lift the
 * core zombie, pull the others within radius 8 toward the anchor, hurt only those within six
 * blocks, and leave the zombie at 9 untouched.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** vortex: around its anchor, pulls targets outside the core, lifts those inside it and hurts those within six blocks. */
class VortexAbilityTest {
    private static Zombie zombie(ServerPlayer player, double x) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(x, 64, 0);
        player.level().addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void selfAnchoredVortexPullsLiftsAndHurtsByDistance() {
        ServerPlayer player = PowerTestGame.player();
        // An armor stand holds the power, so the caster is not one of the zombies and the centre
        // stays fixed at the origin.
        ArmorStand anchor = new ArmorStand(player.level(), 0, 64, 0);
        player.level().addFreshEntity(anchor);
        Zombie core = zombie(player, 1), ring = zombie(player, 4), edge = zombie(player, 7), outside = zombie(player, 9);
        float full = ring.getHealth();
        PowerTestGame.grant(anchor, "vortex", "{\"type\":\"fenvilia:vortex\",\"visual_power\":\"test:none\",\"radius\":8,"
                + "\"pull_speed\":0.5,\"lift\":3,\"damage\":2,\"field\":{\"self_anchor\":true,\"levitation\":false}}");
        PowerTestGame.tick(anchor, 1);
        // lift 3 raises the core zombie from y 64 to 67 in one tick.
        assertEquals(67, core.getY(), 1e-9, "the core is lifted by a teleport");
        // At 4 blocks the ring zombie is outside the core and gets pull_speed 0.5 pointed back
        // toward the anchor along -x, with no vertical part.
        assertEquals(new Vec3(-0.5, 0, 0), ring.getDeltaMovement());
        assertEquals(full - 2F, ring.getHealth(), 1e-4);
        assertEquals(full - 2F, core.getHealth(), 1e-4);
        // At 7 blocks the edge zombie is still inside radius 8, so it is pulled toward -x but
        // takes no damage.
        assertTrue(edge.getDeltaMovement().x < 0);
        assertEquals(full, edge.getHealth(), "beyond six blocks nothing is hurt");
        // At 9 blocks, past radius 8, the zombie does not move.
        assertEquals(Vec3.ZERO, outside.getDeltaMovement());
    }
}

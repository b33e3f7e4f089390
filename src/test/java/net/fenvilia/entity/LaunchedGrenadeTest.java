/*
 * Tests the two grenade entities. LaunchedGrenade.bounce splits a velocity against a surface
 * normal. A launched round is either a timed round with a fuse or an impact round with a short
 * lifetime, both set through configure. A PropulsionGrenade is sent toward a point and keeps on
 * along the same line.
 */
package net.fenvilia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.TestGame;
import net.fenvilia.power.exosuit.MissileBlasts;
import net.fenvilia.power.exosuit.PropulsionGrenades;
import org.junit.jupiter.api.Test;

/** The grenade-launcher round: bounce damping, the timed fuse, and the impact round's lifetime; a propulsion grenade's guided flight. */
class LaunchedGrenadeTest {
    @Test
    void bounceKeepsThreeQuartersAlongTheSurfaceAndReflectsLessThanHalf() {
        // With normal +Y, (1, −2, 0) splits into a tangent of 1 and a normal part of −2.
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 bounced = LaunchedGrenade.bounce(new Vec3(1, -2, 0), up);
        // The tangent keeps 0.75 of its speed. The normal part is reflected at 0.45, so −2 becomes
        // +0.9.
        assertEquals(0.75, bounced.x, 1e-12);
        assertEquals(0.9, bounced.y, 1e-12);
        // Already leaving the surface: the normal part is dropped, not reflected.
        assertEquals(0, LaunchedGrenade.bounce(new Vec3(1, 2, 0), up).y, 1e-12);
    }

    /**
     * The last configure argument is 5, yet the timed round lives past it. Its fuse starts at 100.
     */
    @Test
    void aTimedRoundOutlivesTheWeaponLifetimeAndCountsDownItsFuse() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        ServerPlayer shooter = TestGame.player(server, "Shooter", new ArrayList<>());
        LaunchedGrenade grenade = FenviliaEntities.LAUNCHED_GRENADE.get().create(level, null);
        grenade.configure(shooter, new Vec3(0, 64, 0), Vec3.ZERO, true, new MissileBlasts.Spec(10F, 1F, 6F, 0F), 0, 5);
        level.addFreshEntity(grenade);
        assertEquals(100, grenade.remainingFuse());
        // The fuse goes down by one on each pass, so after 30 passes it reads 70.
        for (int i = 0; i < 30; i++) {
            level.tick(() -> true);
            grenade.tick();
        }
        // Not removed and not spent, so the round has not exploded.
        assertFalse(grenade.isRemoved());
        assertFalse(grenade.spent());
        assertEquals(70, grenade.remainingFuse());
    }

    @Test
    void anImpactRoundThatHitsNothingVanishesAfterItsLifetimeWithoutABlast() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        ServerPlayer near = TestGame.player(server, "Near", new ArrayList<>());
        near.setPos(2, 64, 0);
        LaunchedGrenade grenade = FenviliaEntities.LAUNCHED_GRENADE.get().create(level, null);
        grenade.configure(near, new Vec3(0, 64, 0), Vec3.ZERO, false, new MissileBlasts.Spec(10F, 1F, 6F, 0F), 0, 5);
        level.addFreshEntity(grenade);
        assertEquals(-1, grenade.remainingFuse());
        // It survives five ticks and is removed on the sixth, once the lifetime of 5 is used up.
        for (int i = 0; i < 5; i++) grenade.tick();
        assertFalse(grenade.isRemoved());
        grenade.tick();
        assertTrue(grenade.isRemoved());
        // Not spent and the player keeps full health, so lapsing triggers no blast.
        assertFalse(grenade.spent());
        assertEquals(near.getMaxHealth(), near.getHealth());
    }

    @Test
    void aPropulsionGrenadeFliesOnPastThePointItWasSentTo() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        ServerPlayer owner = TestGame.player(server, "Marker", new ArrayList<>());
        PropulsionGrenade grenade = new PropulsionGrenade(FenviliaEntities.PROPULSION_GRENADE.get(), level);
        grenade.configure(owner, new Vec3(0.5, 70, 0.5), new Vec3(0, 0, 1), new PropulsionGrenades.Order(
                PropulsionGrenades.Order.NONE, -1, BlockPos.ZERO, new Vec3(0.5, 70, 3.5)));
        level.addFreshEntity(grenade);
        for (int i = 0; i < 10; i++) grenade.tick();
        // Three blocks to the point, then on along the same line: ten steps of 1.2.
        assertEquals(12.5, grenade.getZ(), 1e-6);
    }
}

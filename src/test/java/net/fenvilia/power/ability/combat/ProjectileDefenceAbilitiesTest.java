/*
 * Checks four projectile abilities that act on arrows near their holder after one enabling tick.
 * arrow_catch removes the nearest arrow shot by someone else and puts it in a free hand, one per
 * tick. projectile_reflection turns an approaching arrow toward its shooter's eyes at unchanged
 * speed and takes over its ownership, while projectile_time_scale reports a longer tick interval
 * for projectiles inside its radius. projectile_hold stops foreign projectiles, turns off their
 * gravity and cancels their tick events.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.junit.jupiter.api.Test;

/** The projectile defences: arrow_catch, projectile_reflection, projectile_time_scale and projectile_hold. */
class ProjectileDefenceAbilitiesTest {
    /**
     * Places a zombie at the given x and z, at y 64 like the player, and adds it to the level.
     */
    private static Zombie zombie(ServerPlayer player, double x, double z) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(x, 64, z);
        player.level().addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Spawns an arrow owned by the given entity with a fixed position and velocity; the owner is
     * how the defences tell the holder's own shots from foreign ones.
     */
    private static Arrow arrow(LivingEntity owner, Vec3 at, Vec3 motion) {
        Arrow arrow = new Arrow(owner.level(), owner, new ItemStack(Items.ARROW), null);
        arrow.setPos(at);
        arrow.setDeltaMovement(motion);
        owner.level().addFreshEntity(arrow);
        return arrow;
    }

    @Test
    void arrowCatchTakesTheNearestForeignArrowIntoTheFreeHand() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        // The stick fills the main hand, so a caught arrow can only go to the offhand.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        Zombie archer = zombie(player, 0, 10);
        // At about 1.12 blocks the player's own arrow is nearer than near (about 1.41) and far
        // (about 2.06), all inside the radius of 3. Catching near therefore shows that own arrows
        // are skipped.
        Arrow own = arrow(player, new Vec3(0, 65, 0.5), Vec3.ZERO);
        Arrow near = arrow(archer, new Vec3(0, 65, 1), new Vec3(0, 0, -1));
        Arrow far = arrow(archer, new Vec3(0, 65, 1.8), new Vec3(0, 0, -1));
        PowerTestGame.grant(player, "catch", "{\"type\":\"fenvilia:arrow_catch\",\"radius\":3}");
        PowerTestGame.tick(player, 1);
        assertEquals(Items.ARROW, player.getOffhandItem().getItem());
        assertEquals(1, player.getOffhandItem().getCount());
        assertTrue(near.isRemoved());
        assertFalse(far.isRemoved(), "one arrow a tick");
        assertFalse(own.isRemoved(), "the catcher's own arrows are left alone");
        // The offhand now holds the caught arrow, so no hand is free for far on the next tick.
        PowerTestGame.tick(player, 1);
        assertFalse(far.isRemoved(), "both hands are full");
    }

    @Test
    void reflectionSendsAnIncomingProjectileBackAtItsShooterAtTheSameSpeed() {
        ServerPlayer player = PowerTestGame.player();
        // A mob defender: a player defender also reads the launcher-only stamina attachment.
        Zombie defender = zombie(player, 0, 0);
        Zombie shooter = zombie(player, 0, 12);
        // incoming sits between defender and shooter and moves -Z toward the defender, while
        // leaving moves +Z, away from it.
        Arrow incoming = arrow(shooter, new Vec3(0, 65.5, 2), new Vec3(0, 0, -2));
        Arrow leaving = arrow(shooter, new Vec3(0, 65.5, 2.5), new Vec3(0, 0, 2));
        PowerTestGame.grant(defender, "mirror", "{\"type\":\"fenvilia:projectile_reflection\",\"radius\":4}");
        PowerTestGame.tick(defender, 1);
        Vec3 back = incoming.getDeltaMovement();
        assertEquals(2.0, back.length(), 1e-6);
        // The reflected velocity must point from the arrow to the shooter's eye position, within a
        // cosine of 0.999.
        assertTrue(back.normalize().dot(shooter.getEyePosition().subtract(incoming.position()).normalize()) > 0.999);
        // Ownership of the reflected arrow passes to the defender.
        assertSame(defender, incoming.getOwner());
        assertEquals(new Vec3(0, 0, 2), leaving.getDeltaMovement(), "projectiles moving away are left alone");
        assertSame(shooter, leaving.getOwner());
    }

    @Test
    void timeScaleAuraSlowsProjectilesInsideItsRadiusOnly() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        Zombie archer = zombie(player, 0, 40);
        Arrow inside = arrow(archer, new Vec3(0, 65, 5), Vec3.ZERO);
        Arrow outside = arrow(archer, new Vec3(0, 65, 20), Vec3.ZERO);
        PowerTestGame.grant(player, "slow", "{\"type\":\"fenvilia:projectile_time_scale\",\"radius\":10,\"tick_interval\":4}");
        // Before the first tick no aura exists, so every projectile reports the normal interval of
        // 1.
        assertEquals(1, ProjectileTimeScaleAbility.tickIntervalAt(inside), "no aura before the first tick");
        PowerTestGame.tick(player, 1);
        // inside, at 5 blocks, is within the radius of 10 and gets the tick_interval of 4, while
        // outside at 20 blocks keeps 1.
        assertEquals(4, ProjectileTimeScaleAbility.tickIntervalAt(inside));
        assertEquals(1, ProjectileTimeScaleAbility.tickIntervalAt(outside));
        Zombie walker = zombie(player, 0, 3);
        // The walker stands 3 blocks away, inside the radius, yet still reports 1.
        assertEquals(1, ProjectileTimeScaleAbility.tickIntervalAt(walker), "living entities are never slowed");
    }
    @Test
    void holdFreezesForeignProjectilesAndSkipsTheirTicks() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        Zombie archer = zombie(player, 0, 10);
        Arrow incoming = arrow(archer, new Vec3(0, 65, 2), new Vec3(0, 0, -1));
        Arrow own = arrow(player, new Vec3(0, 65, 1), new Vec3(0, 0, 1));
        PowerTestGame.grant(player, "hold", "{\"type\":\"fenvilia:projectile_hold\",\"radius\":4}");
        PowerTestGame.tick(player, 1);
        // The foreign arrow 2 blocks away, inside the radius of 4, is stopped dead with gravity
        // turned off so it hangs in place.
        assertEquals(Vec3.ZERO, incoming.getDeltaMovement());
        assertTrue(incoming.isNoGravity());
        // Posting a pre-tick event for the held arrow comes back cancelled, so its entity tick is
        // skipped.
        assertTrue(NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(incoming)).isCanceled(), "a held projectile does not tick");
        // The player's own arrow keeps both its motion and its ticks.
        assertEquals(new Vec3(0, 0, 1), own.getDeltaMovement());
        assertFalse(NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(own)).isCanceled());
    }
}

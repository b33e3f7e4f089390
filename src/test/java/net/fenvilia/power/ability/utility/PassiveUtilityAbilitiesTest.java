/*
 * Checks values that these abilities expose for other code to read. visible_arms is read through
 * static queries that combine all enabled instances on the player. block_transparency is decoded
 * on its own and its charge and opacity formulas are called directly. projectile_trajectory
 * predicts a flight path from a WeaponService.Ballistics value against a real level.
 */
package net.fenvilia.power.ability.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.fenvilia.weapon.WeaponService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.ability.Ability;
import org.junit.jupiter.api.Test;

/** Abilities whose settings other parts of the game read: visible_arms, block_transparency, projectile_trajectory. */
class PassiveUtilityAbilitiesTest {
    @Test
    void visibleArmsOptionsCombineAcrossEnabledInstances() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "one_arm", "{\"type\":\"fenvilia:visible_arms\",\"both_arms\":false}");
        PowerTestGame.grant(player, "animated", "{\"type\":\"fenvilia:visible_arms\",\"both_arms\":false,\"animated_items\":true}");
        // Before the first tick neither instance is enabled, so enabled reports false even though
        // both are granted.
        assertFalse(VisibleArmsAbility.enabled(player), "not before the abilities are enabled");
        PowerTestGame.tick(player, 1);
        assertTrue(VisibleArmsAbility.enabled(player));
        // Both instances set both_arms false, and one sets animated_items, which is enough for
        // animatedItems to report true.
        assertFalse(VisibleArmsAbility.bothArms(player));
        assertTrue(VisibleArmsAbility.animatedItems(player));
    }

    @Test
    void blockTransparencyChargesFromItsInitialRangeAndFadesPerLayer() {
        BlockTransparencyAbility ability = (BlockTransparencyAbility) PowerTestGame.decode(Ability.CODEC,
                "{\"type\":\"fenvilia:block_transparency\",\"range\":10,\"initial_range\":2,\"charge_ticks\":40,\"opacity\":0.5,\"layer_multiplier\":0.5}");
        // progress is the elapsed ticks over charge_ticks: 20 / 40 = 0.5; at 400 ticks it is held
        // at 1.
        assertEquals(0.5F, ability.progress(20), 1e-6);
        assertEquals(1F, ability.progress(400), 1e-6);
        // rangeAt runs from initial_range 2 to range 10: 2 + 0.5 × (10 − 2) = 6.
        assertEquals(6D, ability.rangeAt(ability.progress(20)), 1e-9);
        // With opacity 0.5 and layer_multiplier 0.5, two layers give three factors of 0.5, which
        // is 0.125.
        assertEquals(0.125F, ability.opacityForLayers(2), 1e-6);
        assertEquals(1F, ability.opacityAt(2, 0F), 1e-6, "uncharged blocks stay opaque");
        // Forty layers would multiply down to almost nothing, so the result is held at 1/255.
        assertEquals(1 / 255F, ability.opacityForLayers(40), 1e-9, "deep layers keep a visible floor");
        // A range of 40 is refused at decode time.
        assertTrue(PowerTestGame.refuses(Ability.CODEC, "{\"type\":\"fenvilia:block_transparency\",\"range\":40}"));
    }

    @Test
    void projectileTrajectoryStopsAtItsRangeOrAtTheFirstMobOnThePath() {
        ServerPlayer shooter = PowerTestGame.player();
        shooter.setPos(0, 64, 0);
        shooter.setYRot(0F);
        shooter.setXRot(0F);
        // Fetching chunk 0,0 loads the area around the origin before the path is traced through
        // it.
        shooter.level().getChunk(0, 0);
        ProjectileTrajectoryAbility preview = (ProjectileTrajectoryAbility) PowerTestGame.decode(Ability.CODEC,
                "{\"type\":\"fenvilia:projectile_trajectory\",\"range\":10}");
        // The first argument is a Vec3 pointing along +z, the way the shooter faces.
        WeaponService.Ballistics straight = new WeaponService.Ballistics(new Vec3(0, 0, 2), 0, 100, 0.6, 0, false);
        ProjectileTrajectoryAbility.Prediction open = preview.predict(shooter, straight);
        Vec3 origin = open.points().getFirst();
        assertFalse(open.entityHit());
        // With nothing in the way, the last point lies exactly range 10 from the first.
        assertEquals(10D, open.points().getLast().distanceTo(origin), 1e-6);

        Zombie zombie = new Zombie(EntityType.ZOMBIE, shooter.level());
        zombie.setPos(0, 64, 5);
        shooter.level().addFreshEntity(zombie);
        ProjectileTrajectoryAbility.Prediction blocked = preview.predict(shooter, straight);
        assertTrue(blocked.entityHit());
        // The blocked path ends on the zombie's near face, the minZ of its bounding box, and is
        // flagged as an entity hit.
        assertEquals(zombie.getBoundingBox().minZ, blocked.points().getLast().z, 1e-6);
    }
}

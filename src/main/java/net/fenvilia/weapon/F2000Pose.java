/*
 * Gives the FN F2000 its two-grip pose through TwoGripPose and turns points on the weapon model
 * into world positions. feedback() uses point() for the muzzle and ejection port and the same
 * rotations for the casing velocity. It sends the shooter, when it is a player, a
 * MinigunEffects.Shot packet, and sends every other player in the level smoke and a casing
 * particle.
 */
package net.fenvilia.weapon;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Two-grip pose for the FN F2000. */
public final class F2000Pose {
    public static final double SCALE = 0.72;
    public static final Vec3 MAIN = new Vec3(0, -1.25, 0);
    public static final Vec3 SUPPORT = new Vec3(0, 0.7, -7.7);
    public static final Vec3 LEFT_SHOULDER = MilkorPose.LEFT_SHOULDER;
    private static final TwoGripPose.Profile PROFILE = new TwoGripPose.Profile(SCALE, MAIN, SUPPORT,
            LEFT_SHOULDER, new Vec3(-5.4, 22.0, -10.0), 10.0, 14.0);

    private F2000Pose() {}
    public static boolean is(ItemStack stack) {
        return WeaponService.weapon(stack).map(w -> w.id().equals("fenvilia:fn_f2000")).orElse(false);
    }
    public static MinigunPose.Pose solve(double pitch, double yaw) { return TwoGripPose.solve(pitch, yaw, PROFILE); }

    /** Maps a single base-frame muzzle or eject source through the live actor's pose into world space. */
    public static Vec3 point(LivingEntity actor, Vec3 model) {
        // Offsets the model point from the MAIN grip, scales it, rotates it by look pitch and
        // head-minus-body yaw, and adds it to the solved main hand, so MAIN itself lands on the
        // hand. wrapDegrees turns head 170 and body −170 into −20 rather than 340.
        Vec3 local = solve(actor.getXRot(), Mth.wrapDegrees(actor.getYHeadRot() - actor.yBodyRot))
                .main().add(MinigunPose.orient(model.subtract(MAIN).scale(SCALE), actor.getXRot(),
                Mth.wrapDegrees(actor.getYHeadRot() - actor.yBodyRot)));
        double size = actor.getAttributeValue(Attributes.SCALE);
        // Flips z, scales by the entity's scale attribute over 16, turns by body yaw and moves to
        // the entity; crouching lowers the point 3.2 units, which is 0.2 blocks at scale 1.
        return local.multiply(1, 1, -1).scale(size / 16.0).yRot((float) -Math.toRadians(actor.yBodyRot))
                .add(actor.position()).add(0, actor.isCrouching() ? -3.2 * size / 16.0 : 0.0, 0);
    }
    /** Sends the shot effects to the shooter, and muzzle smoke plus an ejected casing to every other player. */
    public static void feedback(LivingEntity actor) {
        if (!(actor.level() instanceof ServerLevel level)) return;
        Vec3 muzzle = point(actor, new Vec3(0, 3.34, -15.15));
        Vec3 eject = point(actor, new Vec3(-1.4235, 3.26, -8.25));
        // Velocity gets the same rotations and z flip as point() but no scaling or translation,
        // since it is a direction.
        Vec3 velocity = MinigunPose.orient(new Vec3(-0.015, 0.025, -0.16), actor.getXRot(),
                Mth.wrapDegrees(actor.getYHeadRot() - actor.yBodyRot)).multiply(1,1,-1).yRot((float) -Math.toRadians(actor.yBodyRot));
        if (actor instanceof ServerPlayer owner) PacketDistributor.sendToPlayer(owner,
                new MinigunEffects.Shot(muzzle, eject, velocity));
        // If the casing type is missing or is not a SimpleParticleType, only the smoke is sent.
        var particleType = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:bullet_casing"));
        for (var viewer : level.players()) if (viewer != actor) {
            level.sendParticles(viewer, ParticleTypes.SMOKE, true, false, muzzle.x, muzzle.y, muzzle.z,
                    3, 0.03, 0.03, 0.03, 0.01);
            // A count of 0 makes the three offset arguments the particle's velocity, times the
            // speed 1.0.
            if (particleType instanceof SimpleParticleType casing) level.sendParticles(viewer, casing, true, false,
                    eject.x, eject.y, eject.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
        }
    }
}

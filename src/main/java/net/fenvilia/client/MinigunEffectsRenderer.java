/*
 * Turns gun effect messages into client particles by installing two receivers. Generic effects
 * spawn a named particle count times at one point with one velocity. Minigun shots spawn three
 * jittered smoke puffs at the muzzle and one casing at the ejection port, both points shifted by
 * MinigunView's first-person arm offset.
 */
package net.fenvilia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.weapon.GunEffects;
import net.fenvilia.weapon.MinigunEffects;

public final class MinigunEffectsRenderer {
    public static void register() {
        GunEffects.receiver = effect -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            // The particle is looked up by its id string; an id that is not registered or not a
            // simple particle type spawns nothing.
            ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE
                    .getValue(Identifier.parse(effect.particle()));
            if (type instanceof SimpleParticleType particle) {
                for (int i = 0; i < effect.count(); i++) {
                    mc.level.addParticle(particle, GunAimView.particlePoint(effect.point()).x, GunAimView.particlePoint(effect.point()).y, GunAimView.particlePoint(effect.point()).z,
                            effect.velocity().x, effect.velocity().y, effect.velocity().z);
                }
            }
        };
        MinigunEffects.receiver = shot -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) return;
            // The offset is zero unless the local player is in first person with a minigun, so
            // other views use the unshifted muzzle and port points.
            Vec3 offset = MinigunView.offset();
            Vec3 muzzle = GunAimView.particlePoint(shot.muzzle().add(offset)), port = GunAimView.particlePoint(shot.casing().add(offset));
            Vec3 velocity = shot.velocity();
            // Each puff is jittered by up to 0.02 blocks either way on every axis and drifts
            // upward at 0.01.
            for (int i = 0; i < 3; i++) {
                mc.level.addParticle(ParticleTypes.SMOKE,
                        muzzle.x + (mc.player.getRandom().nextDouble() - .5) * .04,
                        muzzle.y + (mc.player.getRandom().nextDouble() - .5) * .04,
                        muzzle.z + (mc.player.getRandom().nextDouble() - .5) * .04,
                        0, .01, 0);
            }
            // The casing is spawned only when this id resolves to a simple particle type, and it
            // inherits the shot's velocity.
            ParticleType<?> casingType = BuiltInRegistries.PARTICLE_TYPE
                    .getValue(Identifier.parse("fenvilia:bullet_casing"));
            if (casingType instanceof SimpleParticleType casing) {
                mc.level.addParticle(casing, port.x, port.y, port.z, velocity.x, velocity.y, velocity.z);
            }
        };
    }

    private MinigunEffectsRenderer() {}
}

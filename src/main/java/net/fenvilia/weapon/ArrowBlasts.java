/*
 * Resolves an explosive arrow's blast: damage and knockback to entities in range, then block
 * destruction, sound and particles. Entity reach is damageRadius of the payload's power, while
 * blocks are destroyed in a sphere sized by the power itself. Both damage and knockback fall off
 * linearly with distance and scale with how much of the target the blast point can see.
 */
package net.fenvilia.weapon;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionFalloff;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;

/** Block and entity explosion of arrow payloads. */
public final class ArrowBlasts {
    private ArrowBlasts() {
    }

    public static double damageRadius(float blastRadius) {
        // Power 3 gives an entity reach of 8.0 blocks.
        return blastRadius * 2.6666666666666665;
    }

    /**
     * pressure is linear falloff times exposure. With ceiling 8, distance 4 and exposure 1,
     * pressure is 0.5 and damage is (0.25 + 0.5) * 0.5 * 7 * 8 + 1 = 22. At or beyond the ceiling,
     * damage bottoms out at 1.
     */
    public static float damage(double ceiling, double distance, double exposure) {
        var pressure = Math.max(0.0, 1.0 - distance / ceiling) * exposure;
        return (float) (((pressure * pressure + pressure) * 0.5 * 7.0 * ceiling) + 1.0);
    }

    static void explode(SpecialArrow arrow, Vec3 at) {
        if (!(arrow.level() instanceof ServerLevel level)) {
            return;
        }
        var radius = arrow.payload().power();
        // Zero or negative power makes the arrow do nothing here.
        if (radius <= 0.0F) {
            return;
        }
        var owner = arrow.getOwner();
        var source = level.damageSources().explosion(arrow, owner);
        var impactRadius = damageRadius(radius);
        // Excludes the arrow itself but not its owner; the box is a prefilter that is trimmed to a
        // sphere below.
        for (var target : level.getEntities(arrow, new AABB(at, at).inflate(impactRadius),
                entity -> entity.isAlive() && !entity.isSpectator())) {
            var distance = target.position().distanceTo(at);
            if (distance > impactRadius) {
                continue;
            }
            // This is the fraction of the entity visible from the blast point; fully hidden
            // entities take neither damage nor knockback.
            var exposure = ServerExplosion.getSeenPercent(at, target);
            if (exposure <= 0.0) {
                continue;
            }
            target.hurtServer(level, source, damage(impactRadius, distance, exposure));
            var resistance = target instanceof LivingEntity living
                    ? living.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE) : 0.0;
            // Force falls to zero at the edge and is cut by the target's explosion knockback
            // resistance: distance 4 of 8, with full exposure and no resistance, gives 0.5.
            var force = (1.0 - distance / impactRadius) * exposure * (1.0 - resistance);
            target.push(target.getEyePosition().subtract(at).normalize().scale(force));
            // Marks the new velocity for sending to clients.
            target.hurtMarked = true;
        }
        // Blocks use twice the power, not the larger entity reach.
        double diameter = radius * 2.0F;
        BlockDestruction.apply(level,
                owner instanceof LivingEntity shooter ? shooter : null, at, new Vec3(0, 0, 1),
                new DestructionShape("sphere", diameter, diameter, diameter), 3.0F,
                new DestructionPolicy(false, true, 512, 0.1F, 0.0F, false,
                        new DestructionFalloff("radial", 0.2, 0.2)));
        level.gameEvent(arrow, GameEvent.EXPLODE, at);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 4.0f, (1.0f + (level.getRandom().nextFloat()
                        - level.getRandom().nextFloat()) * 0.2f) * 0.7f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                true, false, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        particles(level, at, "fenvilia:explosion_large", 0.2, true);
        particles(level, at, "fenvilia:smoke_dark_large", 0.3, false);
    }

    private static void particles(ServerLevel level, Vec3 at, String id, double speed, boolean force) {
        var value = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(id));
        if (value instanceof SimpleParticleType particle) {
            level.sendParticles(particle, force, false, at.x, at.y, at.z, 4, 0, 0, 0, speed);
        }
    }
}

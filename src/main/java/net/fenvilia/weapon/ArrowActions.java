/*
 * Applies a special arrow's payload, chosen by its kind string. contact handles effects delivered
 * on hitting a living target and reports whether the kind was one of those. activate handles area
 * effects at an impact point, using sonic for concussive blasts and ArrowBlasts.explode for every
 * kind it does not name. contact's injection branch, activate and sonic cast the arrow's level to
 * ServerLevel, so they must run server-side.
 */
package net.fenvilia.weapon;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.cybernetics.RemoteRedstone;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.power.CryokinesisService;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.SerumService;
import net.fenvilia.registry.FenviliaRegistries;

/** Contact and impact payloads of special arrows. */
public final class ArrowActions {
    /**
     * These default hooks do nothing; because they are public and non-final, other code can assign
     * replacements.
     */
    public static Consumer<SpecialArrow> shockBurst = arrow -> {
    };
    public static Consumer<SpecialArrow> channelSound = arrow -> {
    };

    private ArrowActions() {
    }

    public static boolean contact(SpecialArrow arrow, LivingEntity target) {
        switch (arrow.payload().kind()) {
            case "poison" -> {
                for (var effect : FenviliaRegistries.BULLETS.byId("fenvilia:bullet_poison").orElseThrow().effects()) {
                    // Effect levels are one-based while the amplifier is zero-based, so level 2
                    // becomes amplifier 1; an unknown effect id throws.
                    target.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT
                            .get(Identifier.parse(effect.effect())).orElseThrow(), effect.duration(),
                            effect.level() - 1, false, false, true), arrow.getOwner());
                }
                return true;
            }
            case "fire" -> {
                target.igniteForTicks(arrow.payload().duration());
                return true;
            }
            case "injection" -> {
                // The serum comes from a data component on the arrow's pickup item; without it, or
                // without a living owner, nothing is injected.
                var serum = arrow.getPickupItemStackOrigin().get(SpecialArrows.SERUM);
                if (serum != null && arrow.getOwner() instanceof LivingEntity owner
                        && SerumService.injectDose(owner, target, serum.create())) {
                    var sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:injection"));
                    ((ServerLevel) arrow.level()).playSound(null, target.blockPosition(), sound, SoundSource.PLAYERS, 1F, 1F);
                }
                // Still reports the contact as handled even when no dose was given.
                return true;
            }
            default -> {
                // Returns false for every other kind.
                return false;
            }
        }
    }

    public static void activate(SpecialArrow arrow, Vec3 at, boolean terrain) {
        var level = (ServerLevel) arrow.level();
        var payload = arrow.payload();
        // This is null when the owner is missing or not living; the emp and freeze branches pass
        // it on as is.
        var owner = arrow.getOwner() instanceof LivingEntity shooter ? shooter : null;
        switch (payload.kind()) {
            case "emp" -> {
                // The box query is a cheap prefilter; the predicate then keeps only entities
                // inside the sphere of radius power, so power 4 keeps squared distances up to 16.
                // The owner is not excluded.
                for (var target : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(payload.power()),
                        entity -> entity.isAlive() && entity.distanceToSqr(at)
                                <= payload.power() * payload.power())) {
                    // Amplifier 1, no particles, with the icon shown.
                    target.addEffect(new MobEffectInstance(SerumEffects.ELECTROMAGNETIC_PULSE,
                            payload.duration(), 1, false, false, true), arrow.getOwner());
                }
                ElectromagneticPulse.devices(level, at, payload.power(),
                        payload.duration(), 1);
                RemoteRedstone.suppressAt(
                        level, owner, at, payload.power(), payload.duration());
                particles(level, at, "fenvilia:sonic_wave_cyan");
                particles(level, at, "fenvilia:sonic_wave_cyan_medium");
                particles(level, at, "fenvilia:sonic_wave_cyan_runt");
                level.sendParticles(ColorParticleOption.create(
                        ParticleTypes.FLASH, 0xFFFFFFFF), true, false, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                level.playSound(null, BlockPos.containing(at),
                        BuiltInRegistries.SOUND_EVENT
                                .getValue(Identifier.parse("fenvilia:electromagnetic_pulse")),
                        SoundSource.PLAYERS, 1.0F, 0.6F);
            }
            case "shock" -> {
                for (var target : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(payload.power()),
                        entity -> entity.isAlive() && entity.distanceToSqr(at) <= payload.power() * payload.power())) {
                    // Each living entity in the sphere, the owner included, gets the shock with
                    // the payload's duration and visual.
                    ShockService.apply(target, arrow.getOwner(), payload.duration(), payload.shockVisual());
                }
                particles(level, at, "fenvilia:sonic_wave");
                particles(level, at, "fenvilia:sonic_wave_runt");
                level.broadcastEntityEvent(arrow, (byte) 80);
                var sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:lightning_stream"));
                level.playSound(null, BlockPos.containing(at), sound, SoundSource.PLAYERS, 1F, 2F);
            }
            // Uses a fixed 6 damage, with knockback and block breaking.
            case "concussive" -> sonic(arrow, at, 6F, true);
            case "freeze" -> {
                // A terrain hit with a living owner grows ice along the owner's look direction; an
                // entity hit or a missing owner instead freezes a radius-3 area around the point.
                if (owner != null && terrain) {
                    CryokinesisService.generate(owner, at, owner.getLookAngle(), "blast", 3,
                            false, payload.duration());
                } else {
                    CryokinesisService.freeze(level, owner, at, 3.0, payload.duration());
                }
                CryokinesisService.particles(level, at, 3, 0, 0, 0, 0.1);
                var sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:frozen"));
                level.playSound(null, BlockPos.containing(at), sound, SoundSource.PLAYERS, 0.2F, 1F);
            }
            // Any kind not named above, including an unknown one, explodes.
            default -> ArrowBlasts.explode(arrow, at);
        }
    }

    /**
     * Damages every living entity within radius power except the owner. With breaks, it also
     * pushes them and carves a sphere of blocks. The particle waves always play, while the flash
     * and the boom only play with breaks.
     */
    public static void sonic(SpecialArrow arrow, Vec3 at, float damage, boolean breaks) {
        var level = (ServerLevel) arrow.level();
        double radius = arrow.payload().power();
        var key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:sonic"));
        // Throws if the sonic damage type is not in the registry.
        var damageType = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key);
        var source = new DamageSource(damageType, arrow, arrow.getOwner());
        for (var target : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius),
                entity -> entity.isAlive() && entity != arrow.getOwner()
                        && entity.distanceToSqr(at) <= radius * radius)) {
            target.hurtServer(level, source, damage);
            if (breaks) {
                // Pushes 0.6 away from the impact point; hurtMarked makes the new velocity go out
                // to clients.
                target.push(target.getBoundingBox().getCenter().subtract(at).normalize().scale(0.6));
                target.hurtMarked = true;
            }
        }
        if (breaks) {
            // The sphere's diameter is twice the radius, so power 3 carves a 6-block sphere; the
            // direction vector is fixed.
            BlockDestruction.apply(level,
                    arrow.getOwner() instanceof LivingEntity shooter ? shooter : null, at,
                    new Vec3(0, 0, 1),
                    new DestructionShape(
                            "sphere", radius * 2.0, radius * 2.0, radius * 2.0),
                    0.3F, new DestructionPolicy(
                            false, false, 256, 0.1F));
        }
        particles(level, at, "fenvilia:sonic_wave_runt");
        particles(level, at, "fenvilia:sonic_wave");
        particles(level, at, "fenvilia:sonic_wave_medium");
        if (breaks) {
            level.sendParticles(ColorParticleOption.create(
                    ParticleTypes.FLASH, 0xFFFFFFFF), true, false, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        if (breaks) {
            var sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:sonic_boom"));
            level.playSound(null, BlockPos.containing(at), sound, SoundSource.PLAYERS, 0.6F, 1F);
        }
    }

    private static void particles(ServerLevel level, Vec3 at, String id) {
        var particle = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(id));
        // Ids that do not resolve to a SimpleParticleType are skipped silently.
        if (particle instanceof SimpleParticleType type) {
            // Sends one particle with zero spread and zero speed.
            level.sendParticles(type, true, false, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }
}

/*
 * Records an entity's position, rotation, motion, pose and vital values in an immutable snapshot,
 * and writes them back onto a live entity. capture fills fields that do not apply with fixed
 * defaults: 0 for health, food and age, -1 for human age and fuse, and null for the arrow state.
 * apply uses these defaults to decide which values to skip. Because a cross-dimension teleport can
 * replace the entity, apply returns the entity that callers should use from then on.
 */
package net.fenvilia.power.spacetime;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.Human;
import net.fenvilia.mixin.HistoryLivingAccess;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;

/** Snapshot of an entity's position, motion and vital state, reapplied on rewind. */
record TemporalActor(UUID id, ServerLevel level, Vec3 position, Vec3 velocity, float yaw, float pitch,
                     Pose pose, boolean alive, float health, float absorption, int food,
                     float saturation, int fire, int air, int age, float humanAge, int fuse,
                     TemporalArrowState arrow, List<MobEffectInstance> effects) {
    /**
     * alive is false if the entity was removed or was a dead living entity. Effects are copied one
     * by one, so later changes to the live effects do not alter the snapshot.
     */
    static TemporalActor capture(Entity entity) {
        var living = entity instanceof LivingEntity l ? l : null;
        var player = entity instanceof Player p ? p : null;
        return new TemporalActor(entity.getUUID(), (ServerLevel) entity.level(), entity.position(),
                entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(), entity.getPose(),
                !entity.isRemoved() && (living == null || living.isAlive()),
                living == null ? 0 : living.getHealth(), living == null ? 0 : living.getAbsorptionAmount(),
                player == null ? 0 : player.getFoodData().getFoodLevel(),
                player == null ? 0 : player.getFoodData().getSaturationLevel(), entity.getRemainingFireTicks(), entity.getAirSupply(),
                entity instanceof AgeableMob a ? a.getAge() : 0,
                entity instanceof Human h ? h.ageYears() : -1f,
                entity instanceof PrimedTnt t ? t.getFuse() : -1,
                entity instanceof AbstractArrow a ? TemporalArrowState.capture(a) : null,
                living == null ? List.of() : living.getActiveEffects().stream().map(MobEffectInstance::new).toList());
    }

    /**
     * Does nothing if the snapshot was not alive or the entity has since been removed. With move
     * set, the entity is dismounted and relocated: through a teleport transition across levels,
     * through the connection for players, and by teleportTo plus rotation otherwise.
     */
    Entity apply(Entity entity, boolean move) {
        if (!alive || entity.isRemoved()) return entity;
        if (move) {
            entity.stopRiding();
            if (entity.level() != level) {
                Entity moved = entity.teleport(new TeleportTransition(level, position, velocity, yaw, pitch, TeleportTransition.DO_NOTHING));
                // A failed cross-level teleport leaves the entity where it was and skips every
                // other restored value.
                if (moved == null) return entity;
                entity = moved;
            } else if (entity instanceof ServerPlayer player) {
                player.connection.teleport(position.x, position.y, position.z, yaw, pitch);
            } else {
                entity.teleportTo(position.x, position.y, position.z);
                entity.setYRot(yaw);
                entity.setXRot(pitch);
            }
            DirectedMotionAbility.motion(entity, velocity);
            entity.resetFallDistance();
        }
        entity.setPose(pose);
        entity.setRemainingFireTicks(fire);
        entity.setAirSupply(air);
        if (entity instanceof LivingEntity living) {
            ((HistoryLivingAccess) living).fenvilia$dead(false);
            living.deathTime = 0;
            living.hurtTime = 0;
            living.invulnerableTime = 0;
            living.removeAllEffects();
            for (var e : effects) living.addEffect(new MobEffectInstance(e));
            // A restored living entity always keeps a sliver of health. Health and absorption come
            // after the effects, which can raise their caps.
            living.setHealth(Math.min(living.getMaxHealth(), Math.max(0.01f, health)));
            living.setAbsorptionAmount(absorption);
            // Human age is used only when it was captured (not -1). Other ageable mobs take the
            // saved age.
            if (living instanceof Human human && humanAge >= 0) human.setAgeYears(humanAge);
            else if (living instanceof AgeableMob a) a.setAge(age);
        }
        if (entity instanceof Player player) {
            player.getFoodData().setFoodLevel(food);
            player.getFoodData().setSaturation(saturation);
        }
        // A fuse of -1 means the snapshot was not of primed TNT, so the fuse is left unchanged.
        if (entity instanceof PrimedTnt tnt && fuse >= 0) tnt.setFuse(fuse);
        if (arrow != null && entity instanceof AbstractArrow a) arrow.apply(a);
        return entity;
    }
}

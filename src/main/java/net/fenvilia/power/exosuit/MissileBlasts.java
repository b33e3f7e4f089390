/*
 * Resolves a missile impact on the server in one pass. Entities inside the damage radius take
 * explosion damage, scaled by distance and line-of-sight exposure or flat in uniform mode, and get
 * knockback. Blocks in a sphere are then broken through BlockDestruction, and an explode game
 * event and a sound follow. Spec holds the validated numbers for a blast, and the shorter detonate
 * overloads fill in defaults before calling the full one.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.entity.SuitMissile;

/** Server-authoritative missile impact damage and block destruction. */
public final class MissileBlasts {
    /**
     * Blast profile; the canonical constructor rejects non-finite values and anything outside the
     * allowed ranges, so every Spec that exists is usable by detonate.
     */
    public record Spec(float damage, float blockRadius, float damageRadius, float hardness) {
        public Spec(float damage, float blockRadius, float damageRadius, float hardness) {
            // Ranges: damage and hardness at least 0, blockRadius in (0, 16], damageRadius in (0,
            // 32].
            if (!Float.isFinite(damage) || !Float.isFinite(blockRadius)
                    || !Float.isFinite(damageRadius) || !Float.isFinite(hardness)
                    || damage < 0.0F || blockRadius <= 0.0F || blockRadius > 16.0F
                    || damageRadius <= 0.0F || damageRadius > 32.0F || hardness < 0.0F) {
                throw new IllegalArgumentException("Invalid missile blast profile");
            }
            this.damage = damage;
            this.blockRadius = blockRadius;
            this.damageRadius = damageRadius;
            this.hardness = hardness;
        }

        /**
         * Goes through the validating constructor, so a negative or NaN damage throws here.
         */
        public Spec withDamage(float damage) {
            return new Spec(damage, blockRadius, damageRadius, hardness);
        }
    }

    public static final Spec MARK1 = new Spec(25.0F, 3.0F, 4.0F, 3.0F);
    public static final Spec MARK2 = new Spec(30.0F, 4.5F, 6.0F, 4.0F);
    public static final Spec BUNKER = new Spec(30.0F, 6.0F, 8.0F, 4.0F);

    /**
     * SuitMissile default: falloff damage, not uniform.
     */
    public static void detonate(SuitMissile missile, Vec3 center, Spec spec) {
        detonate(missile, center, spec, false);
    }

    /**
     * Defaults bypassCooldown to true, which matters only when uniform is set.
     */
    public static void detonate(Projectile missile, Vec3 center, Spec spec, boolean uniform) {
        detonate(missile, center, spec, uniform, true);
    }

    public static void detonate(Projectile missile, Vec3 center, Spec spec, boolean uniform,
            boolean bypassCooldown) {
        // Client-side calls do nothing, so damage and block changes happen only on the server.
        if (!(missile.level() instanceof ServerLevel level)) {
            return;
        }

        Entity owner = missile.getOwner();
        DamageSource base = level.damageSources().explosion(missile, owner);
        // Only uniform blasts with bypassCooldown report the bypasses-cooldown tag, so each target
        // is damaged even if it was hurt moments before.
        DamageSource source = uniform && bypassCooldown
                ? new DamageSource(base.typeHolder(), missile, owner, center) {
                    @Override public boolean is(TagKey<DamageType> tag) {
                        return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
                    }
                }
                : base;
        // The query box is a cube with half-side damageRadius; the distance check below trims it
        // to a sphere.
        for (Entity entity : level.getEntities(missile, new AABB(center, center).inflate(spec.damageRadius),
                target -> target.isAlive() && !target.isSpectator())) {
            double distance = entity.position().distanceTo(center);
            // Skips targets whose X/Z span from the center touches an unloaded chunk.
            if (distance >= spec.damageRadius || !loadedCover(level, center, entity.getBoundingBox())) {
                continue;
            }

            double exposure = ServerExplosion.getSeenPercent(center, entity);
            if (exposure <= 0.0) {
                continue;
            }

            // Example with MARK1: distance 2, radius 4 and full exposure give falloff 0.5 and
            // damage (0.25 + 0.5) * 25 * 0.5 = 9.375. At the center the result is the full 25.
            double falloff = (1.0 - distance / spec.damageRadius) * exposure;
            float damage = uniform ? spec.damage : (float) ((falloff * falloff + falloff) * spec.damage * 0.5);
            if (damage > 0.0F && entity.hurtServer(level, source, damage)) {
                double resistance = entity instanceof LivingEntity living
                        ? living.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE) : 0.0;
                // Knockback uses falloff even in uniform mode and is applied only when the hurt
                // call succeeded.
                entity.push(entity.getEyePosition().subtract(center).normalize().scale(falloff * (1.0 - resistance)));
                entity.hurtMarked = true;
            }
        }

        // DestructionShape takes full extents, so the radius is doubled.
        double size = spec.blockRadius * 2.0F;
        BlockDestruction.apply(level, owner instanceof LivingEntity living ? living : null, center,
                new Vec3(0.0, 0.0, 1.0), new DestructionShape("sphere", size, size, size),
                spec.hardness, new DestructionPolicy(false, true, 1024, 0.08F));
        level.gameEvent(missile, GameEvent.EXPLODE, center);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4.0F, 0.7F);
    }

    /**
     * Converts the center and box X/Z bounds to chunk coordinates with floor and >> 4. Example:
     * center x 15.5 and box up to 18 span chunks 0 to 1.
     */
    private static boolean loadedCover(ServerLevel level, Vec3 center, AABB box) {
        int minX = (int) Math.floor(Math.min(center.x, box.minX)) >> 4;
        int maxX = (int) Math.floor(Math.max(center.x, box.maxX)) >> 4;
        int minZ = (int) Math.floor(Math.min(center.z, box.minZ)) >> 4;
        int maxZ = (int) Math.floor(Math.max(center.z, box.maxZ)) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.hasChunkAt(new BlockPos(x << 4, 0, z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    private MissileBlasts() {}
}

/*
 * Aiming helpers shared by combat abilities: a look ray from the caster's eyes, a walk along the
 * look direction through loaded chunks to the first solid block, center points for entities and
 * hit results, and storage of a rounded aim distance in a player attachment.
 */
package net.fenvilia.power.ability.combat;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.util.EntityUtil;

public final class Targeting {
    private Targeting() {}

    public static void initializeDistance(LivingEntity caster, Identifier attachment, Vec3 point) {
        // Rounds the eye-to-point distance to the nearest even number and clamps it to 2..50. For
        // example, 13.2 blocks halves to 6.6, rounds to 7 and is stored as 14, while 120 blocks is
        // stored as 50.
        int distance = Math.clamp(Math.round(caster.getEyePosition().distanceTo(point) / 2D) * 2L, 2, 50);
        PlayerAttachments.set(caster, attachment.toString(), distance);
    }

    public static HitResult hit(LivingEntity entity, double range) {
        // The default filter keeps only entities that are alive and pickable.
        return hit(entity, range, candidate -> candidate.isAlive() && candidate.isPickable());
    }

    public static HitResult hit(LivingEntity entity, double range, Predicate<Entity> filter) {
        Vec3 start = entity.getEyePosition();
        // The ray runs range blocks from the eyes, stops at block collision shapes, ignores fluids
        // and always skips the casting entity.
        return EntityUtil.rayTraceWithEntities(entity, start, start.add(entity.getLookAngle().scale(range)), range, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, candidate -> candidate != entity && filter.test(candidate));
    }

    // Steps along the look direction one chunk boundary at a time until a block is hit or the ray leaves loaded, in-bounds space.
    public static Vec3 loadedPoint(LivingEntity entity) {
        Level level = entity.level();
        Vec3 direction = entity.getLookAngle(), start = entity.getEyePosition(), point = start;
        while (level.hasChunkAt(BlockPos.containing(point)) && point.y >= level.getMinY() && point.y < level.getMaxY()
                && level.getWorldBorder().isWithinBounds(BlockPos.containing(point))) {
            BlockPos pos = BlockPos.containing(point);
            double step = Double.POSITIVE_INFINITY;
            // Each step is the distance along the ray to the next 16-block chunk edge on x or z,
            // or to the world's top or bottom on y. pos >> 4 gives the chunk index, and near-zero
            // direction components are skipped to avoid dividing by almost nothing.
            if (Math.abs(direction.x) > 1.0E-9) step = Math.min(step, (((pos.getX() >> 4) + (direction.x > 0D ? 1 : 0)) * 16D - point.x) / direction.x);
            if (Math.abs(direction.z) > 1.0E-9) step = Math.min(step, (((pos.getZ() >> 4) + (direction.z > 0D ? 1 : 0)) * 16D - point.z) / direction.z);
            if (Math.abs(direction.y) > 1.0E-9) step = Math.min(step, ((direction.y > 0D ? level.getMaxY() : level.getMinY()) - point.y) / direction.y);
            if (!Double.isFinite(step)) return point;
            // Stopping 0.0001 short keeps the clip inside the current chunk; the max with zero
            // prevents a negative length when the point already sits on the edge.
            Vec3 end = point.add(direction.scale(Math.max(0D, step - .0001D)));
            BlockHitResult hit = level.clip(new ClipContext(point, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            // A block hit yields that block's center, not the exact hit point.
            if (hit.getType() == HitResult.Type.BLOCK) return Vec3.atCenterOf(hit.getBlockPos());
            // Nudging 0.0002 past end lands 0.0001 across the edge. If that spot is unloaded,
            // outside the height limits or outside the border, end is returned as the farthest
            // checked point.
            Vec3 next = end.add(direction.scale(.0002D));
            if (!level.hasChunkAt(BlockPos.containing(next)) || next.y < level.getMinY() || next.y >= level.getMaxY()
                    || !level.getWorldBorder().isWithinBounds(BlockPos.containing(next))) return end;
            point = next;
        }
        return point;
    }

    public static Vec3 center(LivingEntity entity) {
        return entity.position().add(0D, entity.getBbHeight() * 0.5D, 0D);
    }

    public static Vec3 center(HitResult hit) {
        if (hit instanceof EntityHitResult entity)
            return entity.getEntity().position().add(0D, entity.getEntity().getBbHeight() * 0.5D, 0D);
        // Misses and non-block results give null, so callers must handle it.
        return hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK ? Vec3.atCenterOf(block.getBlockPos()) : null;
    }
}

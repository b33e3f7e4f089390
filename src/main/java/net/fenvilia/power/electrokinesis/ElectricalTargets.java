/*
 * Aims electrical powers at blocks by clipping a ray against block shapes while ignoring fluids.
 * block casts from the eye along the look direction, segment keeps only block hits that lie in
 * loaded chunks inside the world border and returns null for anything else, and rawSegment
 * performs the clip itself.
 */
package net.fenvilia.power.electrokinesis;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared electrical block aiming.
 */
public final class ElectricalTargets {
    /**
     * The ray ends reach blocks from the eye along the look vector; a ray through open air yields
     * a MISS result, which segment turns into null.
     */
    public static BlockHitResult block(LivingEntity user, double reach) {
        return segment(user, user.getEyePosition(), user.getEyePosition().add(user.getLookAngle().scale(reach)));
    }

    /** Terrain clip that only accepts block hits in loaded chunks inside the world border. */
    public static BlockHitResult segment(LivingEntity user, Vec3 start, Vec3 end) {
        BlockHitResult hit = rawSegment(user, start, end);
        // Both position checks run on the hit block, so a hit reported at an unloaded or
        // out-of-border position is discarded just like a miss.
        return hit.getType() == HitResult.Type.BLOCK
                && user.level().hasChunkAt(hit.getBlockPos())
                && user.level().getWorldBorder().isWithinBounds(hit.getBlockPos()) ? hit : null;
    }

    /** Outline clip that ignores fluids. */
    public static BlockHitResult rawSegment(LivingEntity user, Vec3 start, Vec3 end) {
        return rawSegment(user, start, end, ClipContext.Block.OUTLINE);
    }

    /**
     * The mode selects which block shape the ray tests against, while fluids are never considered
     * in either branch.
     */
    public static BlockHitResult rawSegment(LivingEntity user, Vec3 start, Vec3 end, ClipContext.Block mode) {
        if (user.level() instanceof ServerLevel level) {
            // On the server, unloaded chunks act as barriers so the clip never loads them.
            BlockGetter loaded = new BlockGetter() {
                @Override
                public BlockEntity getBlockEntity(BlockPos p) {
                    return level.hasChunkAt(p) ? level.getBlockEntity(p) : null;
                }

                @Override
                public BlockState getBlockState(BlockPos p) {
                    // Once the ray reaches an unloaded position it meets a solid state there, and
                    // segment then rejects that hit because hasChunkAt fails.
                    return level.hasChunkAt(p) ? level.getBlockState(p) : Blocks.BARRIER.defaultBlockState();
                }

                @Override
                public FluidState getFluidState(BlockPos p) {
                    return level.hasChunkAt(p) ? level.getFluidState(p) : Fluids.EMPTY.defaultFluidState();
                }

                @Override
                public int getHeight() {
                    return level.getHeight();
                }

                @Override
                public int getMinY() {
                    return level.getMinY();
                }
            };
            return loaded.clip(new ClipContext(start, end, mode,
                ClipContext.Fluid.NONE, user));
        }
        // Off the server, the clip reads the live level directly.
        return user.level().clip(new ClipContext(start, end, mode, ClipContext.Fluid.NONE, user));
    }

    private ElectricalTargets() {
    }
}

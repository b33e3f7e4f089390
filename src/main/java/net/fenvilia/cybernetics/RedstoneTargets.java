/*
 * Decides which blocks count as redstone devices and finds the first such block along an entity's
 * line of sight. target walks the look ray block by block and stops at the first position accepted
 * by detectable. Blocks that aren't devices don't stop the walk, so the ray passes through them.
 */
package net.fenvilia.cybernetics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/** Reusable world probe for redstone targeting. */
public final class RedstoneTargets {
    public static final TagKey<Block> DETECTABLE =
            TagKey.create(Registries.BLOCK, Identifier.parse("fenvilia:redstone_detectable"));
    public static final TagKey<Block> HIDDEN =
            TagKey.create(Registries.BLOCK, Identifier.parse("fenvilia:redstone_hidden"));

    private RedstoneTargets() { }

    /**
     * Air and blocks tagged HIDDEN are never detectable, even if also tagged DETECTABLE. Otherwise
     * the DETECTABLE tag, any signal output, a power-related block-state property or one of the
     * listed block classes is enough.
     */
    public static boolean detectable(BlockState state) {
        return !state.isAir() && !state.is(HIDDEN) && (state.is(DETECTABLE)
                || state.isSignalSource()
                || state.hasAnalogOutputSignal()
                || state.hasProperty(BlockStateProperties.POWERED)
                || state.hasProperty(BlockStateProperties.POWER)
                || state.hasProperty(BlockStateProperties.TRIGGERED)
                || state.getBlock() instanceof RedStoneWireBlock
                || state.getBlock() instanceof RedstoneLampBlock
                || state.getBlock() instanceof HopperBlock
                || state.getBlock() instanceof PistonBaseBlock
                || state.getBlock() instanceof ObserverBlock);
    }

    public static BlockPos target(LivingEntity operator, double range) {
        Level level = operator.level();
        Vec3 start = operator.getEyePosition();
        Vec3 end = start.add(operator.getLookAngle().scale(range));
        // The visitor returns null to keep walking. An unloaded chunk or a position outside the
        // world border ends the walk with no target, and so does reaching the end of the ray.
        return BlockGetter.traverseBlocks(start, end, level, (world, pos) -> {
            if (!world.hasChunkAt(pos) || !world.getWorldBorder().isWithinBounds(pos)) {
                return new Result(null);
            }
            // The position is copied with immutable because the walk reuses one mutable position
            // for every step.
            return detectable(world.getBlockState(pos)) ? new Result(pos.immutable()) : null;
        }, world -> new Result(null)).pos;
    }

    /**
     * Wraps the position so the walk can stop with a null result, since a bare null from the
     * visitor means continue.
     */
    private record Result(BlockPos pos) { }
}

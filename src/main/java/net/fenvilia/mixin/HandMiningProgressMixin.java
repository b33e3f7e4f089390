/*
 * Wraps block destroy progress. When hand mining is enabled and no HandContext is attached to the
 * player, progress comes from a HandMining plan for this state and position instead of vanilla.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.power.hand.HandContext;
import net.fenvilia.power.hand.HandMining;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class HandMiningProgressMixin {
    @WrapMethod(method = "getDestroyProgress")
    private float fenvilia$tools(Player player, BlockGetter level, BlockPos pos, Operation<Float> original) {
        // Calls made while a hand context is attached keep the vanilla computation.
        if (!HandMining.enabled(player) || HandContext.of(player) != null) {
            return original.call(player, level, pos);
        }
        HandMining.Plan plan = HandMining.plan(player, (BlockState) (Object) this, level, pos);
        // A null plan gives 0 progress, so the block never breaks.
        return plan == null ? 0.0F : plan.progress();
    }
}

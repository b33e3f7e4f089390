/*
 * Wraps the server's block destruction so the break runs with the planned mining hand's tool in
 * effect, and reports to HandMining.Access whether the player is breaking a given position. When
 * hand mining applies, it saves the block state, asks HandMining for a plan and runs the vanilla
 * break inside a HandContext mining scope. It charges support wear only if the block actually
 * changed.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.power.hand.HandContext;
import net.fenvilia.power.hand.HandMining;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

// Ensures server-authoritative block damage uses the mining hand's held tool.
@Mixin(ServerPlayerGameMode.class)
abstract class HandMiningServerMixin implements HandMining.Access {
    @Shadow @Final protected ServerPlayer player;
    @Shadow private boolean isDestroyingBlock;
    @Shadow private BlockPos destroyPos;

    /**
     * True only while vanilla's destroy-in-progress flag is set and the position matches the one
     * being broken.
     */
    @Override public boolean fenvilia$isMining(BlockPos pos) { return isDestroyingBlock && pos.equals(destroyPos); }

    @WrapMethod(method = "destroyBlock")
    private boolean fenvilia$tool(BlockPos pos, Operation<Boolean> original) {
        // Mining disabled for the player, or a hand context already open, means vanilla runs
        // untouched, so a nested call is not planned a second time.
        if (!HandMining.enabled(player) || HandContext.of(player) != null) return original.call(pos);
        var before = player.level().getBlockState(pos);
        var plan = HandMining.plan(player, before, player.level(), pos);
        // A null plan refuses the break outright, and vanilla destroyBlock is never called.
        if (plan == null) return false;
        boolean result;
        // Try-with-resources closes the mining context even if the break throws.
        try (var ignored = HandContext.mining(player, plan.primary().hand())) { result = original.call(pos); }
        // Wear is charged only when the break reported success and the state at pos is no longer
        // the saved state object.
        if (result && player.level().getBlockState(pos) != before) HandMining.supportWear(player, plan, before, pos);
        return result;
    }
}

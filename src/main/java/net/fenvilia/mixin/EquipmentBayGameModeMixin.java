/*
 * Server-side block breaking and item use each run inside an EquipmentBay scope for the acting
 * player and hand. Try-with-resources closes the scope when the original call ends. For item use,
 * when a scope is opened, the stack passed on is replaced by EquipmentBay.effective for that hand.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.fenvilia.cybernetics.EquipmentBay;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerPlayerGameMode.class)
abstract class EquipmentBayGameModeMixin {

    /**
     * The player who owns this game mode, used to open the scope for block breaking.
     */
    @Shadow @Final protected ServerPlayer player;

    @WrapMethod(method = "destroyBlock")
    private boolean bay$break(BlockPos pos, Operation<Boolean> call) {
        // Breaking always uses the main hand and passes true as the last flag, where item use
        // passes false.
        try (var scope = EquipmentBay.scope(player, InteractionHand.MAIN_HAND, false, true)) {
            return call.call(pos);
        }
    }

    @WrapMethod(method = "useItem")
    private InteractionResult bay$use(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand, Operation<InteractionResult> call) {
        try (var scope = EquipmentBay.scope(p, hand, false, false)) {
            // A null scope sends the original stack on unchanged. Try-with-resources accepts a
            // null resource and then skips close.
            return call.call(p, level, scope == null ? stack : EquipmentBay.effective(p, hand), hand);
        }
    }

    @WrapMethod(method = "useItemOn")
    private InteractionResult bay$on(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit, Operation<InteractionResult> call) {
        try (var scope = EquipmentBay.scope(p, hand, false, false)) {
            // This makes the same stack substitution as useItem, with the block hit passed through
            // unchanged.
            return call.call(p, level, scope == null ? stack : EquipmentBay.effective(p, hand), hand, hit);
        }
    }
}

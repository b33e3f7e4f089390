/*
 * Makes Player's main-hand logic see the Equipment Bay. The tick hook swaps the main-hand read for
 * the bay's effective item when the main hand's bay side is ready. Four method wraps open an
 * EquipmentBay scope around attack delay, attack, block destroy speed and correct-tool checks.
 * Try-with-resources closes each scope once the original returns or throws. The two attack queries
 * pass the flags true,false and the two block queries pass false,true, so each pair runs under its
 * own kind of scope.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.power.hand.HandContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Scopes main-hand player queries (attack delay, attack, tool speed, drop rules) to the Equipment Bay. */
@Mixin(value = Player.class, priority = 1200)
abstract class EquipmentBayPlayerMixin
{
    /** The main-hand item read in tick uses the bay's effective item while the bay is ready. */
    @WrapOperation(method = "tick",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/world/entity/player/Player;getMainHandItem()Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack bay$cooldownItem(Player p, Operation<ItemStack> call)
    {
        // Readiness is checked on every tick against the main hand's bay side. When the check
        // fails, the original getMainHandItem call runs.
        return EquipmentBay.ready(p, EquipmentBay.side(p, InteractionHand.MAIN_HAND))
               ? EquipmentBay.effective(p, InteractionHand.MAIN_HAND)
               : call.call(p);
    }

    @WrapMethod(method = "getCurrentItemAttackStrengthDelay")
    private float bay$attackDelay(Operation<Float> call)
    {
        var p = (Player) (Object) this;
        // The scope stays open for the whole original call, so reads made inside it see the scoped
        // state. It is closed even if the call throws.
        try (var scope = EquipmentBay.scope(p, InteractionHand.MAIN_HAND, true, false))
        {
            return call.call();
        }
    }

    @WrapMethod(method = "attack")
    private void bay$attack(Entity target, Operation<Void> call)
    {
        var p = (Player) (Object) this;
        // Same scope kind as attack delay, held until attack returns or throws.
        try (var scope = EquipmentBay.scope(p, InteractionHand.MAIN_HAND, true, false))
        {
            call.call(target);
        }
    }

    @WrapMethod(method = "getDestroySpeed(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)F")
    private float bay$mine(BlockState block, BlockPos pos, Operation<Float> call)
    {
        var p = (Player) (Object) this;
        // Mining queries use the opposite flag pair, with the second flag set instead of the
        // first.
        try (var scope = EquipmentBay.scope(p, InteractionHand.MAIN_HAND, false, true))
        {
            return call.call(block, pos);
        }
    }

    @WrapMethod(method = "hasCorrectToolForDrops(Lnet/minecraft/world/level/block/state/BlockState;)Z")
    private boolean bay$harvest(BlockState block, Operation<Boolean> call)
    {
        var p = (Player) (Object) this;
        // Uses the same flags as getDestroySpeed, so both block queries run under the same kind of
        // scope.
        try (var scope = EquipmentBay.scope(p, InteractionHand.MAIN_HAND, false, true))
        {
            return call.call(block);
        }
    }
}

/*
 * The client's use, attack and continued-mining handlers each run inside an EquipmentBay scope for
 * the local player's main hand. Each handler passes its own pair of flags.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.fenvilia.cybernetics.EquipmentBay;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
abstract class EquipmentBayInputMixin {

    @WrapMethod(method = "startUseItem")
    private void bay$use(Operation<Void> call) {
        var p = Minecraft.getInstance().player;
        // With no local player the resource is null, so the original call runs without any scope
        // being opened or closed.
        try (var scope = p == null ? null : EquipmentBay.scope(p, InteractionHand.MAIN_HAND, false, false)) {
            call.call();
        }
    }

    @WrapMethod(method = "startAttack")
    private boolean bay$attack(Operation<Boolean> call) {
        var p = Minecraft.getInstance().player;
        // Attack sets the first flag and mining sets the second, while use sets neither. Mining
        // matches the flags the server uses for destroyBlock.
        try (var scope = p == null ? null : EquipmentBay.scope(p, InteractionHand.MAIN_HAND, true, false)) {
            return call.call();
        }
    }

    @WrapMethod(method = "continueAttack")
    private void bay$mine(boolean down, Operation<Void> call) {
        var p = Minecraft.getInstance().player;
        try (var scope = p == null ? null : EquipmentBay.scope(p, InteractionHand.MAIN_HAND, false, true)) {
            // The down argument is passed through unchanged to the original continueAttack.
            call.call(down);
        }
    }
}

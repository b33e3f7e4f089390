/*
 * Cancels a container menu click at its head when PreventActionsAbility.handClickBlocked returns
 * true. That method receives the menu, slot index, button, input type and player. A cancelled
 * click never reaches the vanilla click body, so the menu is left untouched.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.fenvilia.power.ability.utility.PreventActionsAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
abstract class HandMenuMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void fenvilia$click(int slot, int button, ContainerInput input, Player player, CallbackInfo ci) {
        if (PreventActionsAbility.handClickBlocked(
                (AbstractContainerMenu) (Object) this, slot, button, input, player)) ci.cancel();
    }
}

/*
 * Reroutes the held-slot packet's slot change on the client through PreventActionsAbility instead
 * of the inventory's own setter.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Inventory;
import net.fenvilia.power.ability.utility.PreventActionsAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientPacketListener.class)
abstract class HeldSlotSyncMixin {
    /** The server's choice of slot is applied even while the client's hands are held. */
    @WrapOperation(method = "handleSetHeldSlot", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;setSelectedSlot(I)V"))
    private void fenvilia$authoritative(Inventory inventory, int slot, Operation<Void> select) {
        // The wrapped setSelectedSlot is not called here. How the packet's slot reaches the
        // inventory is decided entirely by syncSelection, which is given both the inventory and
        // the slot.
        PreventActionsAbility.syncSelection(inventory, slot);
    }
}

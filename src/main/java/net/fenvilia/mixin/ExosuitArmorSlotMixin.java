/*
 * Keeps vanilla armor slots from handling station-managed suit parts. mayPlace returns false for
 * stacks that SuitParts.stationBody or SuitModels.mark5 accept. mayPickup returns false when the
 * slot's item carries suit data whose model shares the Mark 2 rig, or when that item is a station
 * body. In every other case both checks fall through to vanilla.
 */
package net.fenvilia.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.exosuit.SuitModels;
import net.fenvilia.power.exosuit.SuitParts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Station-managed suit parts can't be placed into or taken out of vanilla armor slots. */
@Mixin(targets = "net.minecraft.world.inventory.ArmorSlot")
abstract class ExosuitArmorSlotMixin extends Slot
{
    /**
     * Required because the mixin extends Slot, which gives the hooks access to getItem.
     */
    private ExosuitArmorSlotMixin(Container c, int index, int x, int y) { super(c, index, x, y); }

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void fenvilia$stationEquip(ItemStack stack, CallbackInfoReturnable<Boolean> ci)
    {
        if (SuitParts.stationBody(stack) || SuitModels.mark5(stack))
            ci.setReturnValue(false);
    }

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void fenvilia$stationRemoval(Player player, CallbackInfoReturnable<Boolean> ci)
    {
        // Stacks without suit data give null and keep vanilla pickup rules, so the stationBody
        // check only applies to stacks that carry suit data.
        var parts = this.getItem().get(SuitParts.DATA.get());
        if (parts != null
            && (SuitModels.sharesMark2Rig(parts.model())
                || SuitParts.stationBody(this.getItem())))
            ci.setReturnValue(false);
    }
}

package net.fenvilia.mixin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.exosuit.SuitParts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the equip callback when a single suit stack in an armor slot is replaced by the same item with
 *  equal suit data, so suit data updates don't count as a new equip. */
@Mixin(LivingEntity.class)
abstract class ExosuitEquipSoundMixin
{
    /**
     * Every condition must hold before the callback is skipped; any other change still counts as a
     * real equip.
     */
    @Inject(method = "onEquipItem", at = @At("HEAD"), cancellable = true)
    private void fenvilia$quietSuitData(EquipmentSlot slot, ItemStack before, ItemStack after,
            CallbackInfo ci)
    {
        var old = before.get(SuitParts.DATA.get());
        var current = after.get(SuitParts.DATA.get());
        // Equal data on a stack of count 1 that stays the same item in an armor slot means only
        // the stack was replaced. If the old stack has no data, the callback is never skipped.
        if (old != null && old.equals(current) && before.getCount() == 1 && after.getCount() == 1
                && before.is(after.getItem()) && slot.isArmor())
            ci.cancel();
    }
}

/*
 * Hooks both setData and removeData on NeoForge attachment holders. Every value written with
 * setData is first checked by AttachmentRanges.validate. Afterwards, on server-side living
 * entities, AttachmentChanges.changed is told whenever a set or a remove actually changed the
 * stored data.
 */
package net.fenvilia.mixin;

import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.fenvilia.power.AttachmentChanges;
import net.fenvilia.power.AttachmentRanges;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false is set because AttachmentHolder is a NeoForge class, not a game class with
 * remapped names.
 */
@Mixin(value = AttachmentHolder.class, remap = false)
public abstract class AttachmentHolderMixin {

    /**
     * This runs at HEAD, so validation sees the data before it is stored. An exception from
     * validate ends setData before the write.
     */
    @Inject(method = "setData", at = @At("HEAD"))
    private void fenvilia$validate(AttachmentType<?> type, Object data, CallbackInfoReturnable<Object> cir) {
        AttachmentRanges.validate(type, data);
    }

    @Inject(method = "setData", at = @At("RETURN"))
    private void fenvilia$changed(AttachmentType<?> type, Object data, CallbackInfoReturnable<Object> cir) {
        // setData returns the previous value. When the old and new values are equal, no change is
        // reported. Client-side holders and non-living holders are skipped.
        if ((Object) this instanceof LivingEntity entity && !entity.level().isClientSide()
                && !Objects.equals(cir.getReturnValue(), data))
            AttachmentChanges.changed(entity, type);
    }

    @Inject(method = "removeData", at = @At("RETURN"))
    private void fenvilia$removed(AttachmentType<?> type, CallbackInfoReturnable<Object> cir) {
        if ((Object) this instanceof LivingEntity entity && !entity.level().isClientSide()
                && cir.getReturnValue() != null)
            AttachmentChanges.changed(entity, type);
    }
}

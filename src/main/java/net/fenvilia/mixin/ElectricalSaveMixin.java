/*
 * After an entity writes its save data, server players also have their electrical traversal state
 * written into the same output by ElectricalTraversal.save.
 */
package net.fenvilia.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueOutput;
import net.fenvilia.power.electrokinesis.ElectricalTraversal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ElectricalSaveMixin {

    /**
     * TAIL places this after the fields vanilla saves. Entities other than server players are
     * untouched.
     */
    @Inject(method = "saveWithoutId", at = @At("TAIL"))
    private void fenvilia$safeElectricalSave(ValueOutput output, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p) ElectricalTraversal.save(p, output);
    }
}

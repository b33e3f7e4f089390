/*
 * Accessor exposing the private itemsById array of SynchedEntityData through fenvilia$items.
 */
package net.fenvilia.mixin;

import net.minecraft.network.syncher.SynchedEntityData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SynchedEntityData.class)
public interface FoldEntityDataAccess {
    @Accessor("itemsById")
    SynchedEntityData.DataItem<?>[] fenvilia$items();
}

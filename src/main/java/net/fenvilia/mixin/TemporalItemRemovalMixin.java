/*
 * Reports watched item entities removed by falling below the world or by kill to
 * TemporalHistory.destroyedDrop, passing a copy of the stack taken before removal. Entities other
 * than items, already removed items and unwatched drops go straight to the original method. A
 * report is made only if the entity is removed after the call.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.spacetime.TemporalHistory;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
abstract class TemporalItemRemovalMixin {
    @WrapMethod(method = "onBelowWorld")
    private void fenvilia$void(Operation<Void> remove) {
        // The mixin targets every Entity, so the instanceof check limits the work to items.
        // Skipping an already removed item keeps one removal from being reported twice.
        if (!((Object) this instanceof ItemEntity item) || item.isRemoved() || !TemporalHistory.watchesDrop(item)) {
            remove.call();
            return;
        }

        ItemStack before = item.getItem().copy();
        remove.call();
        if (item.isRemoved()) {
            TemporalHistory.destroyedDrop(item, before);
        }
    }

    @WrapMethod(method = "kill")
    private void fenvilia$kill(ServerLevel level, Operation<Void> kill) {
        if (!((Object) this instanceof ItemEntity item) || item.isRemoved() || !TemporalHistory.watchesDrop(item)) {
            kill.call(level);
            return;
        }

        ItemStack before = item.getItem().copy();
        kill.call(level);
        // Checking removal after the call means a kill that leaves the item in the world produces
        // no report.
        if (item.isRemoved()) {
            TemporalHistory.destroyedDrop(item, before);
        }
    }
}

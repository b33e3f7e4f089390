/*
 * Wraps the item drop a falling block makes in its tick, letting StoredBlocks supply a replacement
 * stack for spatial cargo.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.fenvilia.power.spacetime.StoredBlocks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FallingBlockEntity.class)
abstract class FallingCargoDropMixin {
    /** Spatial cargo that can't land drops as an item that keeps its block entity data. */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/item/FallingBlockEntity;spawnAtLocation(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ItemLike;)Lnet/minecraft/world/entity/item/ItemEntity;"))
    private ItemEntity fenvilia$cargoDrop(FallingBlockEntity entity, ServerLevel level, ItemLike resource,
                                          Operation<ItemEntity> drop) {
        // On null, the wrapped vanilla drop runs with its original arguments; otherwise the
        // returned stack is spawned in its place at the entity's location.
        ItemStack cargo = StoredBlocks.fallingDrop(entity, level, resource);
        return cargo == null ? drop.call(entity, level, resource) : entity.spawnAtLocation(level, cargo);
    }
}

/*
 * Mixin accessor interface exposing LivingEntity's private item-use state for reading and
 * replacing from outside the class. It covers the item being used, its remaining use ticks and the
 * recent kinetic enemies map, plus an invoker for vanilla's per-tick using-item update.
 */
package net.fenvilia.mixin;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes private LivingEntity item-use state.
@Mixin(LivingEntity.class) public interface HandUseAccess {
    @Accessor("useItem") ItemStack fenvilia$getUse();
    @Accessor("useItem") void fenvilia$setUse(ItemStack stack);
    @Accessor("useItemRemaining") int fenvilia$getRemaining();
    @Accessor("useItemRemaining") void fenvilia$setRemaining(int remaining);
    @Accessor("recentKineticEnemies") Object2LongMap<Entity> fenvilia$getKinetic();
    @Accessor("recentKineticEnemies") void fenvilia$setKinetic(Object2LongMap<Entity> map);
    /**
     * Runs vanilla's private using-item update on demand, outside the normal tick.
     */
    @Invoker("updatingUsingItem") void fenvilia$tickUse();
}

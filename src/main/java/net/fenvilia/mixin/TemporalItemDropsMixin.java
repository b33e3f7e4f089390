/*
 * Reports item entities that TemporalHistory watches when they vanish: drops destroyed by damage,
 * drops removed by the discard call in tick, and stacks merged into one another. Each wrapper
 * copies the stack before the original runs, because the original may shrink or empty it, and
 * reports that copy afterwards. Unwatched entities take the original path with no copying.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.spacetime.TemporalHistory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemEntity.class)
abstract class TemporalItemDropsMixin {
    /**
     * The shadowed health and lifespan fields are read to tell a real destruction or expiry apart
     * from other outcomes.
     */
    @Shadow private int health;
    @Shadow public int lifespan;

    @WrapMethod(method = "hurtServer")
    private boolean fenvilia$destroyed(
            ServerLevel level,
            DamageSource source,
            float amount,
            Operation<Boolean> hurt
    ) {
        ItemEntity entity = (ItemEntity) (Object) this;
        if (!TemporalHistory.watchesDrop(entity)) {
            return hurt.call(level, source, amount);
        }

        ItemStack before = entity.getItem().copy();
        boolean present = !entity.isRemoved();
        boolean destroyed = hurt.call(level, source, amount);
        // A true result from hurtServer is not enough on its own. The entity must have been
        // present before, must have no health left and must be removed now, so a hit that only
        // lowers health is not reported.
        if (present && destroyed && health <= 0 && entity.isRemoved()) {
            TemporalHistory.destroyedDrop(entity, before);
        }

        return destroyed;
    }

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/item/ItemEntity;discard()V")
    )
    private void fenvilia$expired(ItemEntity entity, Operation<Void> discard) {
        if (!TemporalHistory.watchesDrop(entity)) {
            discard.call(entity);
            return;
        }

        ItemStack before = entity.getItem().copy();
        // This is judged before discard runs. A discard call reached for any other reason than an
        // entity still present, with a non-empty stack and an age at or past lifespan, passes
        // through without a report.
        boolean expired = !entity.isRemoved() && !before.isEmpty() && entity.getAge() >= lifespan;
        discard.call(entity);
        if (expired && entity.isRemoved()) {
            TemporalHistory.destroyedDrop(entity, before);
        }
    }

    @WrapMethod(method = "merge(Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/world/item/ItemStack;)V")
    private static void fenvilia$merge(
            ItemEntity target,
            ItemStack targetStack,
            ItemEntity source,
            ItemStack sourceStack,
            Operation<Void> merge
    ) {
        // It is enough for either side to be watched. Both stacks are copied before the merge, and
        // mergedDrops is called after every merge with these copies, whatever amount actually
        // moved.
        if (!TemporalHistory.watchesItem(target) && !TemporalHistory.watchesItem(source)) {
            merge.call(target, targetStack, source, sourceStack);
            return;
        }

        ItemStack beforeTarget = targetStack.copy();
        ItemStack beforeSource = sourceStack.copy();
        merge.call(target, targetStack, source, sourceStack);
        TemporalHistory.mergedDrops(target, beforeTarget, source, beforeSource);
    }
}

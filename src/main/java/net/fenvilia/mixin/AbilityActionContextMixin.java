/*
 * Each tick of an ability instance runs with PreventActionsAbility told which entity is ticking
 * its ability. The entity that was set before is restored once the tick ends.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbilityInstance.class)
abstract class AbilityActionContextMixin {

    @WrapMethod(method = "tick")
    private void fenvilia$actions(LivingEntity entity, boolean enabled, Operation<Void> original) {
        // enterAbility returns the entity that was active before, and leaveAbility later restores
        // it, so a tick inside another tick unwinds to the outer context.
        LivingEntity previous = PreventActionsAbility.enterAbility(entity);
        try {
            original.call(entity, enabled);
        } finally {
            // This sits in finally so the earlier entity comes back even if the original tick
            // throws; without it the context would stay on this entity for unrelated code.
            PreventActionsAbility.leaveAbility(previous);
        }
    }
}

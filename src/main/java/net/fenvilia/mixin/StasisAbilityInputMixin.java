/*
 * Drops an ability key press before the keybind enabling handler acts on it. This happens when
 * StasisControl.abilityInputBlocked reports that the entity may not use that ability.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.StasisControl;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyBindEnablingHandler.class)
abstract class StasisAbilityInputMixin {
    @Inject(method = "onKeyPressed", at = @At("HEAD"), cancellable = true)
    private void fenvilia$input(LivingEntity entity, AbilityInstance<?> ability,
                                 CallbackInfo ci) {
        // Cancelling at the head skips the handler's whole response to this press.
        if (StasisControl.abilityInputBlocked(entity, ability)) ci.cancel();
    }
}

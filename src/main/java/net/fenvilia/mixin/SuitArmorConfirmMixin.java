/*
 * After ModeSwitchAbility.setMode finishes, passes the entity, ability and mode to
 * SuitArmorModes.confirmed. This happens only when setMode returned true; a false result skips the
 * report.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.exosuit.SuitArmorModes;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ModeSwitchAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ModeSwitchAbility.class)
abstract class SuitArmorConfirmMixin {
    /**
     * Injecting at return means the hook sees setMode's result; remap = false uses the method name
     * as written.
     */
    @Inject(method = "setMode", at = @At("RETURN"), remap = false)
    private static void fenvilia$armorConfirm(LivingEntity entity, AbilityInstance<?> ability, String mode,
                                              CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) SuitArmorModes.confirmed(entity, ability, mode);
    }
}

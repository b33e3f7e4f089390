/*
 * Runs each mob's doHurtTarget inside a KineticStrikeAbility scope opened for the mob and its
 * target. Inside that call, KineticStrikeAbility.bonus is added to the attack damage attribute
 * value. Other attribute reads pass through unchanged.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.fenvilia.power.ability.combat.KineticStrikeAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Wraps mob melee attacks in a Kinetic Strike and adds its bonus to attack damage.
@Mixin(Mob.class) abstract class KineticMobAttackMixin {
    @WrapMethod(method = "doHurtTarget")
    private boolean fenvilia$strike(ServerLevel level, Entity target, Operation<Boolean> original) {
        Mob mob = (Mob)(Object)this;
        // Try-with-resources closes the strike scope whether the attack returns or throws, so it
        // cannot stay open after the attack.
        try (var ignored = KineticStrikeAbility.begin(mob, target)) { return original.call(level, target); }
    }

    @WrapOperation(method = "doHurtTarget", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;getAttributeValue(Lnet/minecraft/core/Holder;)D"))
    private double fenvilia$bonus(Mob mob, Holder<Attribute> attribute, Operation<Double> original) {
        // Only ATTACK_DAMAGE gets the bonus: a base of 3.0 with a bonus of 2.0 reads as 5.0.
        double value = original.call(mob, attribute); return attribute.equals(Attributes.ATTACK_DAMAGE) ? value + KineticStrikeAbility.bonus(mob) : value;
    }
}

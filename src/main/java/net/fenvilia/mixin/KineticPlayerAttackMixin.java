/*
 * Player counterpart of the mob hook: wraps attack in a KineticStrikeAbility scope for the player
 * and target, and adds the strike bonus whenever attack reads attack damage.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.ability.combat.KineticStrikeAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Wraps player attacks in a Kinetic Strike and adds its bonus to attack damage.
@Mixin(Player.class) abstract class KineticPlayerAttackMixin {
    @WrapMethod(method = "attack")
    private void fenvilia$strike(Entity target, Operation<Void> original) {
        // The scope closes after vanilla attack finishes, whether it returns normally or throws.
        Player player = (Player)(Object)this; try (var ignored = KineticStrikeAbility.begin(player, target)) { original.call(target); }
    }

    @WrapOperation(method = "attack", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;getAttributeValue(Lnet/minecraft/core/Holder;)D"))
    private double fenvilia$bonus(Player player, Holder<Attribute> attribute, Operation<Double> original) {
        // A base of 1.0 with a bonus of 4.0 reads as 5.0; any other attribute read in attack is
        // returned unchanged.
        double value = original.call(player, attribute); return attribute.equals(Attributes.ATTACK_DAMAGE) ? value + KineticStrikeAbility.bonus(player) : value;
    }
}

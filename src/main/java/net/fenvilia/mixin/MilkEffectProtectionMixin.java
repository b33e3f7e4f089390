/*
 * Changes what drinking milk clears. On the server, effects tagged fenvilia:milk_immune stay and
 * every other active effect is removed one at a time. The redirect only swaps the removeAllEffects
 * call inside the clear-all consume effect's apply, so any other item using that consume effect,
 * and the client side, still clear everything.
 */
package net.fenvilia.mixin;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClearAllStatusEffectsConsumeEffect.class)
public abstract class MilkEffectProtectionMixin {
    @Unique private static final TagKey<MobEffect> FENVILIA_MILK_IMMUNE = TagKey.create(Registries.MOB_EFFECT,
        Identifier.parse("fenvilia:milk_immune"));

    @Redirect(method = "apply",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;removeAllEffects()Z"))
    private boolean fenvilia$keepProtectedEffects(LivingEntity entity, Level level, ItemStack stack,
                                                  LivingEntity user) {
        if (entity.level().isClientSide() || !stack.is(Items.MILK_BUCKET)) return entity.removeAllEffects();
        // The result matches removeAllEffects: true if anything was removed. With Speed and one
        // tagged effect active, only Speed goes and the result is true; with only tagged effects,
        // nothing goes and it is false.
        boolean removed = false;
        // Iterating a copy matters because removeEffect changes the live effect map, and removing
        // from it while iterating it directly would fail.
        for (MobEffectInstance effect : List.copyOf(entity.getActiveEffects())) {
            if (!effect.getEffect().is(FENVILIA_MILK_IMMUNE))
                removed |= entity.removeEffect(effect.getEffect());
        }
        return removed;
    }
}

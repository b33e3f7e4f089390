// Stand-in for Minecraft's MobEffect: only the members Fenvilia uses.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    /** Attribute changes the effect makes while active, per level of amplifier. */
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> attributeModifiers = new java.util.LinkedHashMap<>();

    /** Adds an attribute change: {@code amount} for each level of the effect. */
    public MobEffect addAttributeModifier(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, Identifier id, double amount, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, amount, operation));
        return this;
    }

    /** Gives each attribute change, scaled to the amplifier (level = amplifier + 1). */
    public void createModifiers(int amplifier, java.util.function.BiConsumer<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> consumer) {
        attributeModifiers.forEach((attribute, modifier) -> consumer.accept(attribute,
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(modifier.id(), modifier.amount() * (amplifier + 1), modifier.operation())));
    }

    /** Instant effects act once when applied instead of lasting; none are unless a subclass says so. */
    public boolean isInstantenous() {
        return false;
    }

    /** Applies the effect at once to {@code target}, as one tick of it. */
    public void applyInstantenousEffect(ServerLevel level, net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity indirectSource, LivingEntity target, int amplifier, double health) {
        applyEffectTick(level, target, amplifier);
    }

    /** An effect by its registry id. */
    public static final Codec<Holder<MobEffect>> CODEC = Identifier.CODEC.comapFlatMap(id -> {
        Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.get(id).orElse(null);
        return holder == null ? DataResult.error(() -> "Unknown effect: " + id) : DataResult.success(holder);
    }, holder -> BuiltInRegistries.MOB_EFFECT.getKey(holder.value()));

    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Runs when the effect is first applied to an entity. */
    public void onEffectStarted(LivingEntity entity, int amplifier) {
    }

    /** Whether {@link #applyEffectTick} runs this tick; plain effects never tick. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /** One tick of the effect; returns false to remove it. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }
}

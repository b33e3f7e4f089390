/*
 * Tests whether a living entity currently has a given mob effect with an amplifier inside an
 * inclusive range. The effect identifier is looked up in the built-in registry on every test. The
 * codec limits both bounds to 0 through 255, with defaults of 0 and 255.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

public record EffectLevelCondition(Identifier effect, int min, int max) implements Condition {
    /**
     * Amplifiers are zero-based, so level II is amplifier 1, and min=1 with max=1 matches only
     * level II. The codec does not reject min greater than max, and such a range never matches.
     */
    public static final MapCodec<EffectLevelCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Identifier.CODEC.fieldOf("effect").forGetter(EffectLevelCondition::effect), Codec.intRange(0, 255).optionalFieldOf("min", 0).forGetter(EffectLevelCondition::min), Codec.intRange(0, 255).optionalFieldOf("max", 255).forGetter(EffectLevelCondition::max)).apply(i, EffectLevelCondition::new));
    /**
     * A missing entity, an identifier absent from the registry or an effect the entity lacks all
     * leave instance null, which gives false.
     */
    @Override public boolean test(DataContext ctx) { LivingEntity entity = ctx.getLivingEntity(); Optional<Holder.Reference<MobEffect>> holder = BuiltInRegistries.MOB_EFFECT.get(effect); MobEffectInstance instance = entity == null || holder.isEmpty() ? null : entity.getEffect(holder.get()); return instance != null && instance.getAmplifier() >= min && instance.getAmplifier() <= max; }
    @Override public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.EFFECT_LEVEL.get(); }
    public static final class Serializer extends ConditionSerializer<EffectLevelCondition> { @Override public com.mojang.serialization.MapCodec<EffectLevelCondition> codec() { return CODEC; } @Override public void addDocumentation(net.threetag.palladium.documentation.CodecDocumentationBuilder<Condition, EffectLevelCondition> b, HolderLookup.Provider p) { b.add("effect", SettingType.simple("Identifier"), "Status effect whose amplifier is checked."); b.addOptional("min", SettingType.simple("Integer"), "Inclusive lower bound."); b.addOptional("max", SettingType.simple("Integer"), "Inclusive upper bound."); b.setDescription("Checks a mob effect's zero-based amplifier range."); } }
}

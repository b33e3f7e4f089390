/*
 * Exposes an ability's stored amount, reduced by the entity's flight penalty, as a non-negative
 * double. The codec reads one ability reference. Each get call resolves that reference through
 * AbilityLookup against the current context, so the reference is the only state kept here. The
 * serializer supplies the codec, a double return type and the documentation.
 */
package net.fenvilia.power.value;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.genetics.WeaknessAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;
import net.threetag.palladium.logic.value.ValueSerializer;
import net.threetag.palladium.power.ability.AbilityReference;

public final class CachedAmountValue extends Value {
    public static final MapCodec<CachedAmountValue> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            AbilityReference.CODEC.fieldOf("ability").forGetter(v -> v.reference)
    ).apply(instance, CachedAmountValue::new));
    private final AbilityReference reference;
    public CachedAmountValue(AbilityReference reference) { this.reference=reference; }
    /**
     * Returns 0 when there is no living entity or the reference does not resolve. Otherwise a
     * missing amount counts as 0, the penalty is subtracted, and the result is floored at 0.
     * Example: amount 5.0 with penalty 2.0 gives 3.0, while a penalty of 7.0 gives 0.0 instead of
     * -2.0.
     */
    @Override public Object get(DataContext context){ var livingEntity=context.getLivingEntity(); if(livingEntity==null) return 0D; var ability=AbilityLookup.resolve(reference,context); if(ability==null) return 0D; return Math.max(0D,ability.getOrDefault(FenviliaAbilities.AMOUNT.get(),0D)-WeaknessAbility.flightPenalty(livingEntity)); }
    @Override public ValueSerializer<?> getSerializer(){ return FenviliaAbilities.CACHED_AMOUNT.get(); }
    public static final class Serializer extends ValueSerializer<CachedAmountValue> {
        @Override public SettingType getReturnType(){return TYPE_DOUBLE;}
        @Override public MapCodec<CachedAmountValue> codec(){return CODEC;}
        @Override public void addDocumentation(CodecDocumentationBuilder<Value,CachedAmountValue> builder, HolderLookup.Provider lookup){
            builder.add("ability",SettingType.simple("JSON object"),"Ability whose cached amount is read."); builder.setName("Cached Attribute Amount").setDescription("Reads a synchronized attachment_attribute helper for native flight.");
        }
    }
}

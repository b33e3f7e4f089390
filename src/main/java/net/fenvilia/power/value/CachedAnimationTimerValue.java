/*
 * Reads the current animation timer of a referenced ability as an integer. Unlike the
 * double-valued neighbours it extends IntegerValue. Its codec therefore adds the inherited
 * modify-function field next to the ability reference, and the constructor passes that string to
 * the superclass. The serializer extends IntSerializer to match, so it declares no return type of
 * its own.
 */
package net.fenvilia.power.value;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.IntegerValue;
import net.threetag.palladium.logic.value.Value;
import net.threetag.palladium.logic.value.ValueSerializer;
import net.threetag.palladium.power.ability.AbilityReference;

public final class CachedAnimationTimerValue extends IntegerValue {
    public static final MapCodec<CachedAnimationTimerValue> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            AbilityReference.CODEC.fieldOf("ability").forGetter(v -> v.reference),
            modifyFunctionCodec()
    ).apply(instance, CachedAnimationTimerValue::new));
    private final AbilityReference reference;
    public CachedAnimationTimerValue(AbilityReference reference, String modify){super(modify); this.reference=reference;}
    /**
     * The resolved ability is checked for null before its timer, and the timer before value() is
     * called. A missing ability and an ability without a timer therefore both yield 0 rather than
     * throwing.
     */
    @Override public int getInteger(DataContext context){var ability=AbilityLookup.resolve(reference,context); return ability == null || ability.getAnimationTimer() == null ? 0 : ability.getAnimationTimer().value();}
    @Override public ValueSerializer<?> getSerializer(){return FenviliaAbilities.CACHED_ANIMATION_TIMER.get();}
    public static final class Serializer extends IntSerializer<CachedAnimationTimerValue> {
        @Override public MapCodec<CachedAnimationTimerValue> codec(){return CODEC;}
        @Override public void addDocumentation(CodecDocumentationBuilder<Value,CachedAnimationTimerValue> builder, HolderLookup.Provider lookup){
            builder.setDescription("Native animation timer value through the shared weak lookup. Native modify expressions are preserved; missing abilities or timers return zero."); builder.add("ability", TYPE_STRING, "Local ability key, or power#ability reference.");
        }
    }
}

/*
 * Tests whether a resolved ability's animation timer or enabled-tick count lies within an
 * inclusive range. The Clock handed to the Serializer when it is built decides which counter is
 * read. getSerializer maps that clock back to one of two registered serializers, so one record
 * type backs two condition types. The codec reads only ability, min and max, and the clock never
 * appears in the data.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.util.PalladiumCodecs;

public record AbilityRangeCondition(AbilityReference ability, int min, int max, Clock clock) implements Condition {
    @Override public boolean test(DataContext ctx) {
        // An unresolved reference gives false rather than being treated as a counter of zero.
        AbilityInstance<?> instance = AbilityLookup.resolve(ability, ctx); if (instance == null) return false;
        int value = clock == Clock.ANIMATION_TIMER ? instance.getAnimationTimerValue() : instance.getEnabledTicks();
        // Both bounds are inclusive, so min=5 and max=10 accept 5 through 10 and reject 11.
        // Omitted bounds default to Integer.MIN_VALUE and Integer.MAX_VALUE, which leaves that
        // side open.
        return value >= min && value <= max;
    }
    /**
     * The serializer is chosen from the clock: ANIMATION_TIMER gives the animation-timer
     * serializer, and any other clock gives ABILITY_TICKS.
     */
    @Override public ConditionSerializer<?> getSerializer() { return clock == Clock.ANIMATION_TIMER ? FenviliaAbilities.ABILITY_ANIMATION_TIMER_VALUE.get() : FenviliaAbilities.ABILITY_TICKS.get(); }
    public enum Clock { ANIMATION_TIMER, ENABLED_TICKS }
    public static final class Serializer extends ConditionSerializer<AbilityRangeCondition> {
        private final MapCodec<AbilityRangeCondition> codec;
        /**
         * The clock comes from the constructor and is passed into every decoded record. Encoding
         * writes only the three grouped fields, so the clock is not stored.
         */
        public Serializer(Clock clock) { codec = RecordCodecBuilder.mapCodec(i -> i.group(AbilityReference.CODEC.fieldOf("ability").forGetter(AbilityRangeCondition::ability), PalladiumCodecs.TIME.optionalFieldOf("min", Integer.MIN_VALUE).forGetter(AbilityRangeCondition::min), PalladiumCodecs.TIME.optionalFieldOf("max", Integer.MAX_VALUE).forGetter(AbilityRangeCondition::max)).apply(i, (ability,min,max) -> new AbilityRangeCondition(ability,min,max,clock))); }
        @Override public MapCodec<AbilityRangeCondition> codec() { return codec; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Condition, AbilityRangeCondition> b, HolderLookup.Provider p) { b.setDescription("Checks the live native animation timer or enabled-tick count through the shared weak ability lookup. Uses native time parsing and inclusive boundaries. Missing references return false."); b.add("ability", TYPE_STRING, "Local ability key, or power#ability reference."); b.addOptional("min", TYPE_TIME, "Inclusive minimum; omitted means no lower bound."); b.addOptional("max", TYPE_TIME, "Inclusive maximum; omitted means no upper bound."); }
    }
}

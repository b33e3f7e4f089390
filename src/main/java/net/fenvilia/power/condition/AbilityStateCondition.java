/*
 * Tests one of four boolean facts about a resolved ability instance, selected by the State enum.
 * Each State has its own registered serializer, and each serializer's codec carries only the
 * ability reference. getSerializer maps the state back to the matching serializer.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

public record AbilityStateCondition(AbilityReference ability, State state) implements Condition {
    @Override public boolean test(DataContext ctx) {
        AbilityInstance<?> instance = AbilityLookup.resolve(ability, ctx);
        // An unresolved reference fails the test for every state.
        if (instance == null) return false;
        return switch (state) {
            case ENABLED -> instance.isEnabled();
            case UNLOCKED -> instance.isUnlocked();
            // True only on the first enabled tick, when the counter equals 1. A counter of 0 or 2
            // fails.
            case FIRST_TICK -> instance.getEnabledTicks() == 1;
            // True on the tick the ability switched off: it was enabled on the previous tick and
            // is not enabled now.
            case LAST_TICK -> instance.wasPrevEnabled() && !instance.isEnabled();
        };
    }
    @Override public ConditionSerializer<?> getSerializer() {
        return switch (state) { case ENABLED -> FenviliaAbilities.ABILITY_ENABLED.get(); case UNLOCKED -> FenviliaAbilities.ABILITY_UNLOCKED.get(); case FIRST_TICK -> FenviliaAbilities.ABILITY_FIRST_TICK.get(); case LAST_TICK -> FenviliaAbilities.ABILITY_LAST_TICK.get(); };
    }
    public enum State { ENABLED, UNLOCKED, FIRST_TICK, LAST_TICK }
    public static final class Serializer extends ConditionSerializer<AbilityStateCondition> {
        private final MapCodec<AbilityStateCondition> codec;
        /**
         * On decode, xmap builds the record with this serializer's fixed state. On encode it reads
         * back only the reference, so the state lives in the serializer, not in the data.
         */
        public Serializer(State state) { this.codec = AbilityReference.CODEC.fieldOf("ability").xmap(ref -> new AbilityStateCondition(ref, state), AbilityStateCondition::ability); }
        @Override public MapCodec<AbilityStateCondition> codec() { return codec; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Condition, AbilityStateCondition> b, HolderLookup.Provider p) { b.setDescription("Reads the live native ability state through Fenvilia's shared weak lookup. Supports local keys and power#ability references. Missing entities, powers and abilities return false; reference results follow power replacement."); b.add("ability", TYPE_STRING, "Local ability key, or full power identifier followed by #ability. Only reference resolution is cached."); }
    }
}

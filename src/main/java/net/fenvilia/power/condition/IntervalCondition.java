/*
 * Implements a repeating on/off timer condition. Each cycle lasts active plus disabled ticks, and
 * the condition passes during the first active ticks of it. The phase comes from the entity's own
 * tickCount or, when biological_clock is set, from BiologicalTime.within, which receives the cycle
 * length and the active span. The codec requires both tick counts, and the two-argument
 * constructor selects the ordinary tick clock.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.spacetime.BiologicalTime;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Repeating active/disabled tick interval, optionally driven by the biological clock. */
public record IntervalCondition(int active, int disabled, boolean biological_clock) implements Condition {
    /**
     * active_ticks must be at least 1, so the cycle length is never zero and floorMod never
     * divides by zero. disabled_ticks may be 0, which makes the condition pass on every tick. The
     * 1,000,000 caps keep the summed cycle far from int overflow.
     */
    public static final MapCodec<IntervalCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(1, 1_000_000).fieldOf("active_ticks").forGetter(IntervalCondition::active),
            Codec.intRange(0, 1_000_000).fieldOf("disabled_ticks").forGetter(IntervalCondition::disabled),
            Codec.BOOL.optionalFieldOf("biological_clock", false).forGetter(IntervalCondition::biological_clock)
    ).apply(instance, IntervalCondition::new));

    /**
     * Convenience constructor for code that builds the condition directly. It always uses ordinary
     * entity ticks.
     */
    public IntervalCondition(int active, int disabled) {
        this(active, disabled, false);
    }

    @Override
    public boolean test(DataContext context) {
        Entity entity = context.getEntity();
        // Example with active 20 and disabled 40: the cycle is 60 ticks, so tickCount 15 and
        // tickCount 75 both give phase 15 and pass, while tickCount 30 gives 30 and fails.
        // floorMod keeps the phase nonnegative even for a negative counter. A null entity fails
        // before either clock is read.
        return entity != null
                && (biological_clock ?
                BiologicalTime.within(entity, active + disabled, active) :
                Math.floorMod(entity.tickCount, active + disabled) < active);
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.INTERVAL.get(); }

    public static final class Serializer extends ConditionSerializer<IntervalCondition> {
        @Override
        public MapCodec<IntervalCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, IntervalCondition> builder, HolderLookup.Provider registries) {
            builder.add("active_ticks", SettingType.simple("Integer"), "Number of active ticks in each interval.");
            builder.add("disabled_ticks", SettingType.simple("Integer"), "Number of inactive ticks in each interval.");
            builder.addOptional("biological_clock", SettingType.simple("Boolean"), "Use the biological clock rather than ordinary entity ticks.");
            builder.setDescription("Repeats an active/disabled tick interval while the owning power is present.");
        }
    }
}

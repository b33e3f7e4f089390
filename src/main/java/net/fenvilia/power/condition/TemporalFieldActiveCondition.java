/*
 * Provides a condition that asks TemporalFields.active whether a field of the chosen mode is
 * currently sustained on a living entity. The mode is stored as a TemporalFields.Mode enum
 * constant. It is decoded from a case-insensitive string field called mode and encoded back as a
 * lower-case string.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.spacetime.TemporalFields;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Tests whether a temporal field of the given mode is currently active on the entity. */
public record TemporalFieldActiveCondition(TemporalFields.Mode mode) implements Condition {
    /**
     * Decoding upper-cases the name with Locale.ROOT before Enum.valueOf, so a lower-case or
     * mixed-case name matches its constant whatever the system locale. An unknown name makes
     * valueOf throw IllegalArgumentException. Encoding lower-cases the enum name, so saved data is
     * always lower case.
     */
    public static final MapCodec<TemporalFieldActiveCondition> CODEC = Codec.STRING.xmap(
            name -> new TemporalFieldActiveCondition(TemporalFields.Mode.valueOf(name.toUpperCase(Locale.ROOT))),
            condition -> condition.mode.name().toLowerCase(Locale.ROOT)).fieldOf("mode");

    @Override
    public boolean test(DataContext context) {
        Entity user = context.getEntity();
        // Only living entities can carry a field here. A null or non-living entity fails the
        // pattern match and returns false without TemporalFields being asked.
        return user instanceof LivingEntity living && TemporalFields.active(living, mode);
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.TEMPORAL_FIELD_ACTIVE.get(); }

    public static final class Serializer extends ConditionSerializer<TemporalFieldActiveCondition> {
        @Override
        public MapCodec<TemporalFieldActiveCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, TemporalFieldActiveCondition> builder, HolderLookup.Provider registries) {
            builder.add("mode", SettingType.simple("String"), "Selects the operation or effect mode.");
            builder.setDescription("Checks a currently sustained temporal field, including toggles active outside the technique menu.");
        }
    }
}

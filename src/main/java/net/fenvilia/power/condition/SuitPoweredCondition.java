/*
 * Defines a read-only condition that compares SuitEnergy.powered for the context's living entity
 * with the configured powered flag. The test only queries suit state and makes no call that spends
 * energy or changes protection. The codec maps one optional boolean directly into the record.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.exosuit.SuitEnergy;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Zero-scope Exosuit state gate; never charges RF or grants armor/protection. */
public record SuitPoweredCondition(boolean powered) implements Condition {
    /**
     * powered defaults to true, so an empty object tests for a powered suit. Setting it to false
     * makes the condition pass only for an unpowered suit.
     */
    public static final MapCodec<SuitPoweredCondition> CODEC = Codec.BOOL.optionalFieldOf("powered", true)
            .xmap(SuitPoweredCondition::new, SuitPoweredCondition::powered);

    @Override
    public boolean test(DataContext context) {
        // A context without a living entity fails before SuitEnergy is consulted. With powered
        // false, an unpowered suit passes and a powered one fails.
        return context.getLivingEntity() != null && SuitEnergy.powered(context.getLivingEntity()) == powered;
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.SUIT_POWERED.get(); }

    public static final class Serializer extends ConditionSerializer<SuitPoweredCondition> {
        @Override
        public MapCodec<SuitPoweredCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, SuitPoweredCondition> builder, HolderLookup.Provider registries) {
            builder.setDescription("Read-only operational Exosuit state after its base RF payment. Does not draw RF, grant protection or alter other powers. Use for powered suit functions only.");
            builder.addOptional("powered", TYPE_BOOLEAN, "Test powered or unpowered suit state.", true);
        }
    }
}

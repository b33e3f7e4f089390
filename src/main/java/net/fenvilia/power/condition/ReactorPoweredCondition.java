/*
 * Implements a condition that checks whether the reactor found by ArcReactor.worn on the living
 * entity holds any energy, and compares the answer with the configured powered flag.
 * ArcReactor.read turns that item into a state whose energy value decides the result. The codec
 * maps one optional boolean directly into the record.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.exosuit.ArcReactor;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Tests whether the worn reactor has stored RF. */
public record ReactorPoweredCondition(boolean powered) implements Condition {
    /**
     * powered defaults to true, so an empty object tests for a charged reactor. Setting it to
     * false inverts the check, so it passes only at zero energy.
     */
    public static final MapCodec<ReactorPoweredCondition> CODEC = Codec.BOOL
            .optionalFieldOf("powered", true)
            .xmap(ReactorPoweredCondition::new, ReactorPoweredCondition::powered);

    @Override
    public boolean test(DataContext context) {
        LivingEntity entity = context.getLivingEntity();
        // The expression binds as (energy > 0) == powered. With powered false, energy 0 passes and
        // energy 500 fails. A null living entity fails before the reactor lookup is attempted.
        return entity != null && ArcReactor.read(ArcReactor.worn(entity)).energy() > 0 == powered;
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.REACTOR_POWERED.get(); }

    public static final class Serializer extends ConditionSerializer<ReactorPoweredCondition> {
        @Override
        public MapCodec<ReactorPoweredCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, ReactorPoweredCondition> builder, HolderLookup.Provider registries) {
            builder.setDescription("Tests whether the chest reactor has stored RF. Reads synchronized item state only.");
            builder.addOptional("powered", TYPE_BOOLEAN, "True for charged, false for empty.", true);
        }
    }
}

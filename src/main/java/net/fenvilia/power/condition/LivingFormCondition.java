/*
 * Provides a condition that resolves a configured string, possibly computed from the data context,
 * through EntityFormAbility.resolve. It passes whenever that lookup yields a form. The codec reads
 * the single entity_type field as a StringValueHolder and maps it into and out of the record.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.utility.EntityFormAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.StringValueHolder;

/** Tests whether a string names a living form that entity_form can resolve. */
public record LivingFormCondition(StringValueHolder entityType) implements Condition {
    /**
     * The field is not optional, so decoding fails when entity_type is absent.
     */
    public static final MapCodec<LivingFormCondition> CODEC = StringValueHolder.CODEC.fieldOf("entity_type")
            .xmap(LivingFormCondition::new, LivingFormCondition::entityType);

    @Override
    public boolean test(DataContext context) {
        // The holder is evaluated against the current context on every test, so a dynamic value
        // may pass on one call and fail on the next. Only a non-null result from resolve counts as
        // a match.
        return EntityFormAbility.resolve(entityType.get(context)) != null;
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.LIVING_FORM.get(); }

    public static final class Serializer extends ConditionSerializer<LivingFormCondition> {
        @Override
        public MapCodec<LivingFormCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, LivingFormCondition> builder, HolderLookup.Provider registries) {
            builder.setDescription("Tests whether a string names a living appearance type supported by entity_form.");
            builder.add("entity_type", TYPE_ANY, "Constant entity ID or native string value.");
        }
    }
}

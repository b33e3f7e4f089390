/*
 * Defines a fieldless condition that passes when the context entity reports its shift key as held.
 * It uses isShiftKeyDown rather than any pose check. The unit codec accepts an empty object.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Tests the held Shift/sneak input rather than the crouched pose. */
public record ShiftDownCondition() implements Condition {
    /**
     * MapCodec.unit ignores all input fields, so every decoded condition is equal.
     */
    public static final MapCodec<ShiftDownCondition> CODEC = MapCodec.unit(new ShiftDownCondition());

    @Override
    public boolean test(DataContext context) {
        Entity entity = context.getEntity();
        // Testing the input instead of the crouching pose lets the condition pass while the entity
        // is flying or swimming. A null entity fails.
        return entity != null && entity.isShiftKeyDown();
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.SHIFT_DOWN.get(); }

    public static final class Serializer extends ConditionSerializer<ShiftDownCondition> {
        @Override
        public MapCodec<ShiftDownCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, ShiftDownCondition> builder, HolderLookup.Provider registries) {
            builder.setDescription("Checks held Shift/sneak input, even when the entity is flying, swimming or standing instead of using the crouched pose.");
        }
    }
}

/*
 * Tests one hand of a living entity, named either by role (main, off) or by physical arm (left,
 * right). The chosen hand is first turned into a main-or-off flag using the entity's main arm. The
 * optional main_hand setting then demands a particular role, and the optional empty setting
 * demands an empty or occupied stack in that hand. A setting that is left out is not checked.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

public record HandStateCondition(String hand, Optional<Boolean> empty, Optional<Boolean> mainHand) implements Condition {
    /**
     * The string resolver accepts only main, off, left and right. Any other value maps to null and
     * is rejected when decoding.
     */
    public static final MapCodec<HandStateCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.stringResolver(value -> value, value -> switch (value) { case "main", "off", "left", "right" -> value; default -> null; }).fieldOf("hand").forGetter(HandStateCondition::hand), Codec.BOOL.optionalFieldOf("empty").forGetter(HandStateCondition::empty), Codec.BOOL.optionalFieldOf("main_hand").forGetter(HandStateCondition::mainHand)).apply(i, HandStateCondition::new));
    @Override public boolean test(DataContext ctx) {
        LivingEntity living = ctx.getLivingEntity(); if (living == null) return false;
        // main is true when the chosen hand is the main hand. For left and right it depends on
        // the main arm: "right" with a right-handed entity is the main hand. The default branch
        // covers "left".
        boolean main = switch (this.hand) { case "main" -> true; case "off" -> false; case "right" -> living.getMainArm() == HumanoidArm.RIGHT; default -> living.getMainArm() == HumanoidArm.LEFT; };
        // Example: hand=left on a right-handed entity gives main=false, so main_hand=true fails
        // here while main_hand=false passes.
        if (this.mainHand.isPresent() && this.mainHand.get() != main) return false;
        // The role, not the arm, picks the stack: left on a left-handed entity reads the MAIN_HAND
        // item.
        return this.empty.isEmpty() || this.empty.get() == living.getItemInHand(main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND).isEmpty();
    }
    @Override public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.HAND_STATE.get(); }
    public static final class Serializer extends ConditionSerializer<HandStateCondition> { @Override public com.mojang.serialization.MapCodec<HandStateCondition> codec() { return CODEC; } @Override public void addDocumentation(net.threetag.palladium.documentation.CodecDocumentationBuilder<Condition, HandStateCondition> b, HolderLookup.Provider p) { b.setDescription("Checks main/off hand or a physical left/right arm, respecting the entity's main arm."); b.add("hand", TYPE_STRING, "main, off, left, or right."); b.addOptional("empty", TYPE_BOOLEAN, "Require an empty or occupied hand.", true); b.addOptional("main_hand", TYPE_BOOLEAN, "Require this physical arm to map to main hand or offhand.", true); } }
}

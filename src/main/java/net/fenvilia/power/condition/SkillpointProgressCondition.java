/*
 * Provides a server-side condition that compares an integer stored under the given attachment
 * identifier with the SKILLPOINT_RATE game rule. The identifier's string form is the key passed to
 * PlayerAttachments.get. The rule value comes from the server level's game rules, so the entity
 * must be in a ServerLevel, and on a client level the condition is always false.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.PowerRules;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Tests an attachment's progress against the skillpoint rate game rule, server side only. */
public record SkillpointProgressCondition(Identifier attachment) implements Condition {
    /**
     * The attachment field is required and must parse as an identifier.
     */
    public static final MapCodec<SkillpointProgressCondition> CODEC = Identifier.CODEC.fieldOf("attachment")
            .xmap(SkillpointProgressCondition::new, SkillpointProgressCondition::attachment);

    @Override
    public boolean test(DataContext context) {
        Entity entity = context.getEntity();
        // The order matters: the null check and the ServerLevel pattern run before the attachment
        // read, so client-side or entity-less contexts return false without touching attachment
        // data. The stored value is cast to Integer and unboxed, so the attachment must hold an
        // integer. Example: progress 120 against a rate of 100 passes, 100 also passes because
        // equality counts as reached, and 99 fails.
        return entity != null && entity.level() instanceof ServerLevel level
                && (Integer) PlayerAttachments.get(entity, attachment.toString())
                >= level.getGameRules().get(PowerRules.SKILLPOINT_RATE.get());
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.SKILLPOINT_PROGRESS.get(); }

    public static final class Serializer extends ConditionSerializer<SkillpointProgressCondition> {
        @Override
        public MapCodec<SkillpointProgressCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, SkillpointProgressCondition> builder, HolderLookup.Provider registries) {
            builder.add("attachment", SettingType.simple("String"), "Data attachment read or modified by this component.");
            builder.setDescription("Checks attachment progression against fenvilia:skillpoint_rate on the server.");
        }
    }
}

/*
 * Uses Palladium's BOUGHT component as a one-shot trigger that tick consumes, and keeps the
 * lasting state in a player attachment read and written through PlayerAttachments, not in the
 * ability. Whether the value is handled as a boolean or as a zero/one integer depends on what is
 * currently stored, not on configuration.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Toggles a persistent boolean or integer value once per skilltree buyable purchase. */
public final class AttachmentToggleAbility extends Ability {
    /**
     * Only the attachment id is configurable.
     */
    public static final MapCodec<AttachmentToggleAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("attachment").forGetter(ability -> ability.attachment),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()).apply(instance, AttachmentToggleAbility::new));

    private final Identifier attachment;

    public AttachmentToggleAbility(Identifier attachment, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energy) {
        super(properties, state, energy);
        this.attachment = attachment;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.ATTACHMENT_TOGGLE.get(); }

    /**
     * All four conditions must hold: enabled, server side, BOUGHT set, and the entity's superpower
     * handler still holds this instance's power, so nothing is toggled on the client or for a
     * power the entity no longer has.
     */
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (enabled && !entity.level().isClientSide()
                && instance.getOrDefault(PalladiumDataComponents.Abilities.BOUGHT.get(), false)
                && PalladiumEntityData.get(entity, PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get()).has(instance.getPowerInstance().getPower())) {
            var current = PlayerAttachments.get(entity, this.attachment.toString());
            // Integers are treated as zero/one: 0 becomes 1, and any other value, say 5, becomes
            // 0. Any other stored type, or null, throws.
            if (current instanceof Boolean value) PlayerAttachments.set(entity, this.attachment.toString(), !value);
            else if (current instanceof Integer value) PlayerAttachments.set(entity, this.attachment.toString(), value == 0 ? 1 : 0);
            else throw new IllegalStateException("Toggle requires boolean or integer attachment: " + this.attachment);
            // Clearing BOUGHT makes each purchase toggle exactly once; otherwise the value would
            // flip again on every tick.
            instance.set(PalladiumDataComponents.Abilities.BOUGHT.get(), false);
        }
        // Returns true whatever happened above, without delegating to the superclass tick.
        return true;
    }

    /**
     * Documents the single attachment setting and the toggle behaviour.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<AttachmentToggleAbility> {
        @Override public MapCodec<AttachmentToggleAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, AttachmentToggleAbility> builder, HolderLookup.Provider provider) {
            builder.add("attachment", SettingType.simple("String"), "Data attachment read or modified by this component.");
            builder.setDescription("Repeatable skilltree toggle backed by a zero/one integer or boolean attachment.");
        }
    }
}

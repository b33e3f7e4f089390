/*
 * On the server, each activation of a bought node moves an integer attachment one step toward a
 * fixed limit. Until the limit is reached, it also clears the bought flag again, so the same node
 * can be purchased repeatedly. The progress lives only in the attachment; the ability keeps just
 * the configured id, step and limit.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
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
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Applies a finite integer-attachment progression after a native Palladium purchase. */
public final class AttachmentUpgradeAbility extends Ability {
    /**
     * step and limit accept any int, and a zero step is rejected by the constructor, not by the
     * codec.
     */
    public static final MapCodec<AttachmentUpgradeAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("attachment").forGetter(ability -> ability.attachment),
            Codec.INT.fieldOf("step").forGetter(ability -> ability.step),
            Codec.INT.fieldOf("limit").forGetter(ability -> ability.limit),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, AttachmentUpgradeAbility::new));

    private final Identifier attachment;
    private final int step;
    private final int limit;

    public AttachmentUpgradeAbility(Identifier attachment, int step, int limit, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energy) {
        super(properties, state, energy);
        // With a zero step the value would never reach the limit and the node would reopen
        // forever; throwing here stops such a definition from being built.
        if (step == 0) throw new IllegalArgumentException("Upgrade step must not be zero");
        this.attachment = attachment; this.step = step; this.limit = limit;
    }

    /**
     * Runs once per activation rather than every tick, so one purchase applies one step. The
     * stored value must be an Integer: the cast throws for another type, and unboxing throws if it
     * is null.
     */
    @Override public void firstTick(LivingEntity user, AbilityInstance<?> instance) {
        if (!user.level().isClientSide() && instance.getOrDefault(PalladiumDataComponents.Abilities.BOUGHT.get(), false)) {
            int current = (Integer) PlayerAttachments.get(user, attachment.toString());
            // Clamps in the direction of the step. With step 2 and limit 5, current 1 gives 3 and
            // current 4 gives min(5, 6) = 5; with step -3 and limit 0, current 2 gives max(0, -1)
            // = 0. A value already past the limit is pulled back to it, so 8 with step 2 gives 5.
            int next = step > 0 ? Math.min(limit, current + step) : Math.max(limit, current + step);
            PlayerAttachments.set(user, attachment.toString(), next);
            // Reopen the node for another purchase until the limit is reached.
            if (next != limit) instance.set(PalladiumDataComponents.Abilities.BOUGHT.get(), false);
        }
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.ATTACHMENT_UPGRADE.get(); }

    /**
     * Documents the three required fields. Currency, confirmation and prerequisites come from the
     * native buyable settings, not from this codec.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<AttachmentUpgradeAbility> {
        @Override public MapCodec<AttachmentUpgradeAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, AttachmentUpgradeAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Applies one bounded integer upgrade after a native Palladium buyable purchase, then reopens that same node until its limit is reached. Currency, confirmation and prerequisites remain native buyable settings. Upgrade values persist in attachments.");
            builder.add("attachment", TYPE_STRING, "Integer attachment to upgrade.");
            builder.add("step", TYPE_INT, "Nonzero signed change per purchase.");
            builder.add("limit", TYPE_INT, "Final attachment value.");
        }
    }
}

/*
 * Gives the entity a random integer in a named player attachment, on the ability's first server
 * tick, but only while the attachment still holds the unset value. The constructor requires a
 * non-empty value list that leaves out unset, so any drawn value differs from unset. A later first
 * tick therefore finds a value other than unset and keeps the earlier draw.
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
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class RandomAttachmentAbility extends Ability {
    /**
     * attachment and values are required, and unset_value is optional with a default of 0.
     */
    public static final MapCodec<RandomAttachmentAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("attachment").forGetter(o -> o.attachment),
            Codec.INT.listOf().fieldOf("values").forGetter(o -> o.values),
            Codec.INT.optionalFieldOf("unset_value", 0).forGetter(o -> o.unset),
            Ability.propertiesCodec(), Ability.stateCodec(), Ability.energyBarUsagesCodec()
    ).apply(instance, RandomAttachmentAbility::new));
    private final Identifier attachment;
    private final List<Integer> values;
    private final int unset;

    public RandomAttachmentAbility(Identifier attachment, List<Integer> values, int unset, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        // An empty list would give nextInt a bound of 0, and a list holding unset could draw a
        // value that looks unassigned. Example: values [0, 1] with unset 0 is rejected here.
        if (values.isEmpty() || values.contains(unset)) throw new IllegalArgumentException("Random values must be nonempty and exclude unset_value");
        this.attachment = attachment;
        // Keeps an unmodifiable copy, so later changes to the caller's list have no effect.
        this.values = List.copyOf(values);
        this.unset = unset;
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> entry) {
        // Stops on the client and whenever the stored value, read as an Integer, already differs
        // from unset.
        if (entity.level().isClientSide() || (Integer) PlayerAttachments.get(entity, this.attachment.toString()) != this.unset) return;
        // Each entry is equally likely. Example: values [3, 5, 7] picks index 0 to 2 from the
        // entity's random source and stores 3, 5 or 7.
        PlayerAttachments.set(entity, this.attachment.toString(), this.values.get(entity.getRandom().nextInt(this.values.size())));
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.RANDOM_ATTACHMENT.get(); }

    public static final class Serializer extends FenviliaAbilitySerializer<RandomAttachmentAbility> {
        @Override public MapCodec<RandomAttachmentAbility> codec() { return RandomAttachmentAbility.CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, RandomAttachmentAbility> builder, HolderLookup.Provider provider) {
            // The description and the three settings are documented below.
            builder.setDescription("Assigns a random integer once while the attachment equals unset_value. Existing assignments survive disabling, reload and re-granting the power. Entity restrictions belong in ordinary JSON conditions.");
            builder.add("attachment", TYPE_STRING, "Integer attachment to initialize."); builder.add("values", TYPE_STRING, "Nonempty list of allowed integers, excluding unset_value."); builder.addOptional("unset_value", TYPE_INT, "Only replace this value.", 0);
        }
    }
}

/*
 * Lets a purchase pay out Genetic Points instead of spending them. The purchase is allowed only
 * while the entity has the potential power and its potential_dummy ability is not yet marked
 * BOUGHT. Consuming repeats that check on the logical server, adds 14 to the genetic points player
 * attachment, and sends feedback. The displayed price is -14, which shows the gain as a negative
 * cost.
 */
package net.fenvilia.power.cost;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.icon.TexturedIcon;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.cost.Cost;
import net.threetag.palladium.logic.cost.CostDisplay;
import net.threetag.palladium.logic.cost.CostSerializer;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Potential-only {@code -14} Genetic Point cost: grants 14 on the native purchase transaction.
 * Eligibility uses {@code potential_dummy}'s native BOUGHT component; no separate claim
 * attachment. Repeated packets and re-grants do not reward an already purchased node.
 */
public final class PotentialRewardCost extends Cost {

    /**
     * The only instance, which the unit codec also returns on decode.
     */
    public static final PotentialRewardCost INSTANCE = new PotentialRewardCost();

    @Override
    public boolean hasEnoughCurrency(final LivingEntity entity) {
        // The result is false if the power or the potential_dummy ability is absent. It is also
        // false once BOUGHT is true, with an unset flag counting as not bought.
        final PowerInstance potential = PowerUtil.getPowerHandler(entity)
                .getPowerInstance(Identifier.parse("fenvilia:special_power/potential"));
        final AbilityInstance<?> dummy = potential == null ? null : potential.getAbilities().get("potential_dummy");
        return dummy != null && !dummy.getOrDefault(PalladiumDataComponents.Abilities.BOUGHT.get(), false);
    }

    @Override
    public void consumeCurrency(final LivingEntity entity) {
        // Does nothing on the client. The repeated eligibility check means a call made after the
        // dummy ability is bought grants nothing.
        if (entity.level().isClientSide() || !hasEnoughCurrency(entity)) return;
        // Reads the current point total as an Integer and stores it plus 14. For example, 3 points
        // become 17.
        PlayerAttachments.set(entity, "fenvilia:genetic/points",
                (Integer) PlayerAttachments.get(entity, "fenvilia:genetic/points") + 14);
        // Only server players get the action-bar message, but the sound below plays for any living
        // entity.
        if (entity instanceof ServerPlayer player) {
            player.sendOverlayMessage(Component.literal("+14 Genetic Points")
                    .withColor(2574837));
        }
        // A null player argument plays the pickup sound to everyone nearby, including the entity
        // itself.
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 1F, 1F);
    }

    @Override
    public CostDisplay createDisplay(final DataContext data) {
        // The amount is -14 to match the 14 points granted in consumeCurrency.
        return new CostDisplay(new TexturedIcon(Identifier.parse("fenvilia:textures/icons/special_power/potential/potential.png")), -14,
                Component.literal("Genetic Points"));
    }

    @Override
    public CostSerializer<?> getSerializer() {
        return FenviliaAbilities.POTENTIAL_REWARD_COST.get();
    }

    public static final class Serializer extends CostSerializer<PotentialRewardCost> {
        @Override
        public MapCodec<PotentialRewardCost> codec() {
            // The cost has no fields, so decoding always yields INSTANCE.
            return MapCodec.unit(INSTANCE);
        }

        @Override
        public void addDocumentation(final CodecDocumentationBuilder<Cost, PotentialRewardCost> builder,
                                     final HolderLookup.Provider registries) {
            builder.setDescription("Potential-only -14"
                    + " Genetic Point cost: grants 14"
                    + " on the native purchase transaction. Eligibility uses potential_dummy's native "
                    + "BOUGHT component; no separate claim attachment. Repeated packets and re-grants "
                    + "do not reward an already purchased node.");
        }
    }
}

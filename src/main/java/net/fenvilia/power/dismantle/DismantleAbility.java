/*
 * Defines an ability that opens the dismantle menu for a server player when it starts. The codec
 * builds the ability only from the standard ability properties, state manager and energy-bar
 * usages, with no extra fields. Opening the menu is gated by DismantleMenu.access, and the menu
 * then checks it again on each validity check. On the client, and for players that fail the check,
 * firstTick does nothing.
 */
package net.fenvilia.power.dismantle;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Utility ability.
 * See {@link DismantleMenu} for server menu validation.
 */
public final class DismantleAbility extends Ability {

    /**
     * Reads the same three groups the base Ability uses and passes them in order to the
     * constructor.
     */
    public static final MapCodec<DismantleAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(propertiesCodec(), stateCodec(), energyBarUsagesCodec())
            .apply(instance, DismantleAbility::new));

    public DismantleAbility(final AbilityProperties properties,
                            final AbilityStateManager stateManager,
                            final List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    @Override
    public void firstTick(final LivingEntity entity, final AbilityInstance<?> instance) {
        // The menu opens only on the server, and only when the player passes every access
        // condition, including owning an unlocked instance of this ability.
        if (entity instanceof ServerPlayer player && DismantleMenu.access(player)) {
            // Each opening creates a fresh DismantleMenu bound to the player's inventory, titled
            // by the menu.fenvilia.dismantle translation key.
            player.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) ->
                    new DismantleMenu(containerId, inventory),
                    Component.translatable("menu.fenvilia.dismantle")));
        }
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        // Links this ability to its registered serializer, which uses CODEC below.
        return FenviliaAbilities.DISMANTLE.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<DismantleAbility> {
        @Override
        public MapCodec<DismantleAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(final CodecDocumentationBuilder<Ability, DismantleAbility> builder,
                                     final HolderLookup.Provider registries) {
            builder.setDescription("Opens a server-validated dismantling menu for safe native crafting recipes. "
                    + "One confirmation reverses one complete recipe batch; damaged equipment returns "
                    + "proportionally reduced materials.");
        }
    }
}

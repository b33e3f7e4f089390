/*
 * Configures a Palladium ability for one bay side that performs one of three actions. "maintain"
 * runs the bay's server upkeep on every tick, "toggle" opens or closes the bay once when the
 * ability starts, and "inventory" opens the bay's menu once when the ability starts. Side and
 * action are checked in the constructor, so a bad value fails when the ability is decoded.
 */
package net.fenvilia.cybernetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.hand.HandUseSystem;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class EquipmentBayAbility extends Ability {
/**
 * side is required; action is optional and defaults to "maintain".
 */
public static final MapCodec<EquipmentBayAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
    Codec.STRING.fieldOf("side").forGetter(ability -> ability.side),
    Codec.STRING.optionalFieldOf("action", "maintain").forGetter(ability -> ability.action),
    propertiesCodec(), stateCodec(), energyBarUsagesCodec()
).apply(instance, EquipmentBayAbility::new));
private final String side;
private final String action;

public EquipmentBayAbility(String side, String action, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energyBarUsages) {
    super(properties, state, energyBarUsages);
    // Accepts only "right" or "left" as the side, and only "maintain", "toggle" or "inventory" as
    // the action.
    if (!List.of("right", "left").contains(side) || !List.of("maintain", "toggle", "inventory").contains(action)) throw new IllegalArgumentException("Unknown equipment bay action/side");
    this.side = side;
    this.action = action;
}

@Override
public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.EQUIPMENT_BAY.get(); }

@Override
public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
    if (action.equals("maintain")) EquipmentBay.tick(entity, side);
    return true;
}

@Override
public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
    // Toggle and inventory act only on the server and only for players.
    if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
    if (action.equals("toggle")) EquipmentBay.toggle(player, side);
    else if (action.equals("inventory") && EquipmentBay.ready(player, side) && !PreventActionsAbility.blocked(player)) {
        // Cancels hand-use source 2 when this side is the main arm, and source 3 otherwise, the
        // same choice that close makes.
        HandUseSystem.cancelSource(player, EquipmentBay.side(player, InteractionHand.MAIN_HAND).equals(side) ? 2 : 3);
        ((ServerPlayer) player).openMenu(new SimpleMenuProvider((id, inv, user) -> new EquipmentBayMenu(id, inv, side), Component.literal("Integrated Equipment Bay")), buf -> buf.writeUtf(side));
    }
}

public static final class Serializer extends FenviliaAbilitySerializer<EquipmentBayAbility> {
    @Override public MapCodec<EquipmentBayAbility> codec() { return CODEC; }
    @Override public void addDocumentation(CodecDocumentationBuilder<Ability, EquipmentBayAbility> builder, HolderLookup.Provider provider) {
        // Only the documentation text of the ability type is set here.
        builder.setDescription("Per-arm integrated equipment control, native item context and component-backed contents.");
        builder.add("side", TYPE_STRING, "right or left");
        builder.addOptional("action", TYPE_STRING, "maintain, toggle or inventory", "maintain");
    }
}
}

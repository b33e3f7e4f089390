/*
 * Maps a configured action to a Duplication call made when the ability activates for a server
 * player, with cleanup for two actions on deactivation. The constructor rejects any action outside
 * the six accepted names. "lifecycle" does nothing on activation; on deactivation it clears the
 * player's CloneLedger when Duplication.active returns false. "selection" begins a selection on
 * activation and clears it on deactivation, while the other four actions run once on activation
 * only.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.duplication.CloneLedger;
import net.fenvilia.power.duplication.Duplication;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Runs one step of the persistent player-clone lifecycle when the ability activates. */
public final class DuplicationAbility extends Ability {
    public static final MapCodec<DuplicationAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("action").forGetter(a -> a.action), propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, DuplicationAbility::new));
    private final String action;
    public DuplicationAbility(String action, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usage) {
        super(properties, state, usage);
        // An unknown action throws IllegalArgumentException from the constructor, so it fails when
        // the ability is built from its codec.
        if (!List.of("lifecycle", "selection", "spawn", "remove", "cycle", "command").contains(action)) throw new IllegalArgumentException("Unknown clone action: " + action);
        this.action = action;
    }
    @Override public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Only ServerPlayer entities act, which also excludes other living entities and the client
        // side.
        if (!(entity instanceof ServerPlayer player)) return;
        switch (action) {
            case "selection" -> Duplication.beginSelection(player);
            case "spawn" -> Duplication.spawn(player);
            case "remove" -> Duplication.remove(player);
            case "cycle" -> Duplication.cycle(player);
            case "command" -> Duplication.command(player);
            // "lifecycle" has no activation step; its work is in lastTick.
            default -> {}
        }
    }
    @Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (!(entity instanceof ServerPlayer player)) return;
        // The ledger is cleared only when Duplication.active reports false for the player.
        if (action.equals("lifecycle") && !Duplication.active(player)) CloneLedger.clear(player);
        if (action.equals("selection")) Duplication.clearSelection(player);
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.DUPLICATION.get(); }
    public static final class Serializer extends FenviliaAbilitySerializer<DuplicationAbility> {
        @Override public MapCodec<DuplicationAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, DuplicationAbility> builder, HolderLookup.Provider provider) {
            builder.add("action", SettingType.simple("String"), "Selects the duplication action.");
            builder.setDescription("Creates and commands persistent player duplicates using shared humanoid equipment and combat. Native JSON controls unlocks and input. Only successful creation spends stamina and awards progression; unloaded clones remain counted in the world ownership ledger.");
        }
    }
}

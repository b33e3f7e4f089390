/*
 * Saves an entity from death by using up one installed cybernetic that matches an enabled instance
 * of this ability. registerEvents subscribes rescue to LivingDeathEvent. rescue skips the client
 * side, an already cancelled death, entities tagged for genetic extraction, entities under the
 * electromagnetic pulse effect and a nonzero cybernetics toggle attachment. It then walks enabled
 * instances and installed implants until one consumption succeeds, cancels the death, sets health
 * and runs the configured actions.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.registry.RegistryPlayerData;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ConsumeCyberneticOnDeathAbility extends Ability {
    /**
     * health must be at least 1; on_rescue defaults to an empty action list.
     */
    public static final MapCodec<ConsumeCyberneticOnDeathAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("cybernetic").forGetter(ability -> ability.cybernetic),
            Codec.floatRange(1, 1000000).fieldOf("health").forGetter(ability -> ability.health),
            Action.LIST_CODEC.optionalFieldOf("on_rescue", List.of()).forGetter(ability -> ability.onRescue),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, ConsumeCyberneticOnDeathAbility::new));

    private final String cybernetic;
    private final float health;
    private final List<Action> onRescue;

    /**
     * For code that builds the ability without actions; behaves like an empty on_rescue list.
     */
    public ConsumeCyberneticOnDeathAbility(String cybernetic, float health,
                                           AbilityProperties properties, AbilityStateManager stateManager,
                                           List<EnergyBarUsage> energyBarUsages) {
        this(cybernetic, health, List.of(), properties, stateManager, energyBarUsages);
    }

    public ConsumeCyberneticOnDeathAbility(String cybernetic, float health, List<Action> onRescue,
                                           AbilityProperties properties, AbilityStateManager stateManager,
                                           List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.cybernetic = cybernetic;
        this.health = health;
        // Stored as an unmodifiable copy, so later changes to the caller's list do not change the
        // actions that run.
        this.onRescue = List.copyOf(onRescue);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.CONSUME_CYBERNETIC_ON_DEATH.get();
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, ConsumeCyberneticOnDeathAbility::rescue);
    }

    private static void rescue(LivingDeathEvent event) {
        var entity = event.getEntity();
        // Checking isCanceled means a death already stopped by an earlier listener does not cost
        // an implant.
        if (event.isCanceled() || entity.level().isClientSide()
                || entity.entityTags().contains("fenvilia.genetic_extraction")
                || entity.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE)
                || PlayerAttachments.<Integer>get(entity, "fenvilia:cybernetics/toggle") != 0) return;
        // Instances are tried in lookup order; disabled ones never rescue.
        for (var instance : AbilityLookup.instances(entity, ConsumeCyberneticOnDeathAbility.class)) {
            if (!instance.isEnabled()) continue;
            var ability = instance.getAbility();
            for (var installed : RegistryPlayerData.installedCybernetics(entity)) {
                // The id is compared first, so consumeCybernetic is attempted only on matching
                // slots; if it fails, the scan moves on to the next installed implant, which may
                // carry the same id.
                if (installed.cybernetic().id().equals(ability.cybernetic)
                        && RegistryPlayerData.consumeCybernetic(entity, installed.slot(), ability.cybernetic)) {
                    event.setCanceled(true);
                    // Capped at maximum health: health 40 on an entity with 20 maximum health
                    // restores 20.
                    entity.setHealth(Math.min(entity.getMaxHealth(), ability.health));
                    // Actions run only after the consumption succeeded and health was set, with
                    // the rescued entity as context.
                    Action.runList(ability.onRescue, DataContext.forEntity(entity));
                    // Returning here leaves both loops, so at most one implant is spent per death
                    // event even when several instances or slots match.
                    return;
                }
            }
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ConsumeCyberneticOnDeathAbility> {
        @Override
        public MapCodec<ConsumeCyberneticOnDeathAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, ConsumeCyberneticOnDeathAbility> builder,
                                     HolderLookup.Provider lookupProvider) {
            builder.setDescription("Cancels a fatal blow by consuming exactly one installed cybernetic matching " +
                    "cybernetic and restoring health. Runs after immortality and before limb-loss death processing. " +
                    "Does not refund the item or increase stamina. Disabled by EMP and the global cybernetics toggle.");
            builder.add("cybernetic", TYPE_STRING, "Registry ID of the installed implant consumed as one charge.");
            builder.add("health", TYPE_FLOAT, "Health restored on rescue, capped at the entity's maximum health.");
            builder.addOptional("on_rescue", TYPE_ACTION_LIST, "Native actions after one successful rescue, " +
                    "never merely on installation or a failed/disabled rescue.", List.of());
        }
    }
}

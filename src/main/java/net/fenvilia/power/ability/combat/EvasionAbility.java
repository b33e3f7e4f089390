/*
 * Lets a living entity dodge incoming damage on the server. registerEvents adds one damage
 * listener that walks the entity's enabled evasion abilities in order, rechecks each one's
 * enabling conditions and evaluates its cost and chance against a per-ability DataContext. The
 * first instance that can pay and wins its roll cancels the damage, spends the stamina and runs
 * its evade actions, and no later instance is tried. CODEC and the nested Serializer let JSON
 * build the ability and document its fields.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StaminaAccounting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class EvasionAbility extends Ability {

    /**
     * Every field but the Ability base ones is optional, so an empty config gives a chance of one,
     * no stamina cost, a multiplier of one, no progression and no actions.
     */
    public static final MapCodec<EvasionAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            FloatValueHolder.CODEC.optionalFieldOf("chance", new FloatValueHolder(1f)).forGetter(a -> a.chance),
            FloatValueHolder.CODEC.optionalFieldOf("stamina_cost", FloatValueHolder.ZERO).forGetter(a -> a.staminaCost),
            FloatValueHolder.CODEC.optionalFieldOf("stamina_cost_multiplier", new FloatValueHolder(1f))
                    .forGetter(a -> a.costMultiplier),
            Identifier.CODEC.optionalFieldOf("progression_attachment").forGetter(a -> a.progression),
            Action.LIST_CODEC.optionalFieldOf("evade_actions", java.util.List.of())
                    .forGetter(a -> a.actions),
                Ability.propertiesCodec(),
                Ability.stateCodec(),
                Ability.energyBarUsagesCodec()
    ).apply(instance, (chance, staminaCost, costMultiplier, progression, actions, properties, state, energyBars) ->
            new EvasionAbility(chance, staminaCost, costMultiplier, progression, actions, properties, state, energyBars)))
    ;

    /**
     * Value holders, not plain floats, so each hit re-evaluates them against the ability's
     * DataContext and they can change over time.
     */
    private final FloatValueHolder chance, staminaCost, costMultiplier;

    private final Optional<Identifier> progression;

    private final List<Action> actions;

    /**
     * Shortcut with a fixed chance, no stamina cost, a multiplier of one and no progression
     * attachment.
     */
    public EvasionAbility(float chance, List<Action> actions, AbilityProperties properties, AbilityStateManager state,
                          List<EnergyBarUsage> energyBars) {
        this(new FloatValueHolder(chance), FloatValueHolder.ZERO, new FloatValueHolder(1f), Optional.empty(),
                actions, properties, state, energyBars);
    }

    public EvasionAbility(FloatValueHolder chance, FloatValueHolder staminaCost, FloatValueHolder costMultiplier,
                          Optional<Identifier> progression, List<Action> actions, AbilityProperties properties,
                          AbilityStateManager state, List<EnergyBarUsage> energyBars) {
        super(properties, state, energyBars);
        this.chance = chance;
        this.staminaCost = staminaCost;
        this.costMultiplier = costMultiplier;
        this.progression = progression;
        // List.copyOf stores an unmodifiable copy and throws on a null list or null elements.
        this.actions = List.copyOf(actions);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.EVASION.get();
    }

    /**
     * Each call adds a further listener to the NeoForge bus.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            var entity = event.getEntity();
            // Damage tagged as bypassing invulnerability is never evaded, and a hit some other
            // listener already canceled is left alone.
            if (entity.level().isClientSide() || event.isCanceled() || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
                return;

            for (var instance : AbilityLookup.<EvasionAbility>enabledInstances(entity,
                    FenviliaAbilities.EVASION.get())) {
                var context = DataContext.forAbility(entity, instance);
                // Instances are rechecked on every hit, so one whose enabling conditions fail
                // right now is passed over.
                if (!instance.getAbility().getStateManager().getEnablingHandler()
                        .check(entity, instance, context))
                    continue;
                var ability = instance.getAbility();
                // The product is floored and held at zero or above: a cost of 5.5 times a
                // multiplier of 1.5 gives 8.25, which becomes 8, and a negative product becomes 0.
                int cost = (int)Math.max(0, Math.floor(ability.staminaCost.get(context)
                        * ability.costMultiplier.get(context)));
                // The stamina attachment is read only when there is a cost to pay, and the cast
                // expects it to hold an Integer.
                int stamina = cost > 0
                        ? (Integer) PlayerAttachments.get(entity, "fenvilia:stamina") : 0;
                // nextFloat returns a value in [0, 1), so a chance of 1 always passes and 0 never
                // does. With 0.3, a roll of 0.25 evades and 0.3 does not. An instance short on
                // stamina is skipped without rolling.
                if (stamina < cost || entity.getRandom().nextFloat()
                        >= Math.clamp(ability.chance.get(context), 0f, 1f))
                    continue;
                if (cost > 0)
                    StaminaAccounting.spend(entity, cost, ability.progression
                            .map(Identifier::toString).orElse(""));
                // Returning straight after cancelling means only one instance evades and pays for
                // each hit.
                event.setCanceled(true);
                Action.runList(instance.getAbility().actions, context);
                return;
            }
        });
    }

    public static final class Serializer extends FenviliaAbilitySerializer<EvasionAbility> {

        @Override
        public MapCodec<EvasionAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, EvasionAbility> builder,
                                     HolderLookup.Provider provider) {
            builder.setDescription("Cancels incoming damage while enabled, except damage bypassing invulnerability. "
                    + "Chance and successful-evade actions are configured in JSON.");
            builder.add("chance", TYPE_FLOAT_VALUE,
                    "Probability from 0 to 1; constant or dynamic value. Defaults to 1.");
            builder.add("stamina_cost", TYPE_FLOAT_VALUE,
                    "Cost per successful evade, rounded down. Requires enough stamina; defaults to zero.");
            builder.add("stamina_cost_multiplier", TYPE_FLOAT_VALUE,
                    "Optional dynamic cost multiplier, applied before rounding. Defaults to one.");
            builder.add("progression_attachment", TYPE_STRING,
                    "Optional integer progression attachment awarded the paid stamina cost.");
            builder.add("evade_actions", TYPE_ACTION_LIST,
                    "Actions on a successfully evaded hit, such as resource costs and animation triggers.");
        }
    }
}

/*
 * Runs configured action lists when an entity holding an enabled instance of this ability takes
 * matching damage or dies from it, and can cancel that damage or death. registerEvents adds two
 * NeoForge listeners: incoming damage calls fire with fatal false, and death calls it with fatal
 * true. fire walks the entity's enabled instances and keeps those whose fatal flag, enabling
 * conditions, damage filters and held-potion requirement all match. For each match it may restore
 * health and shrink the potion, then runs the actions. It returns true once a matching instance
 * asks for prevention, and the listener then cancels the event.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.DamageTypeNames;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Runs actions when instances with matching type/potion/properties receive or suffer matching damage. */
public final class DamageActionsAbility extends Ability {
    /**
     * Every field except "actions" is optional, and the booleans default to false; the lambda
     * always calls the full eleven-argument constructor.
     */
    public static final MapCodec<DamageActionsAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.optionalFieldOf("damage_type").forGetter(a -> a.damageType),
            Identifier.CODEC.optionalFieldOf("held_potion").forGetter(a -> a.potion),
            Codec.BOOL.optionalFieldOf("consume_potion", false).forGetter(a -> a.consumePotion),
            Codec.BOOL.optionalFieldOf("fatal", false).forGetter(a -> a.fatal),
            Codec.BOOL.optionalFieldOf("prevent_death", false).forGetter(a -> a.preventDeath),
            Codec.BOOL.optionalFieldOf("prevent_damage", false).forGetter(a -> a.preventDamage),
            Codec.STRING.optionalFieldOf("damage_name").forGetter(a -> a.damageName),
            Action.LIST_CODEC.fieldOf("actions").forGetter(a -> a.actions),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(i, (type, potion, consume, fatal, preventDeath, preventDamage, damageName, actions, properties, state, energy) ->
            new DamageActionsAbility(type, potion, consume, fatal, preventDeath, preventDamage, damageName, actions, properties, state, energy)));

    /**
     * When empty, any damage type passes; when present, the source's type must equal this exact
     * registry key.
     */
    private final Optional<Identifier> damageType;
    /**
     * When present, the main-hand stack must carry these potion contents or the instance is
     * skipped.
     */
    private final Optional<Identifier> potion;
    /**
     * Checked through DamageTypeNames.matches; if damageType is also set, both filters must pass.
     */
    private final Optional<String> damageName;
    private final boolean consumePotion;
    /**
     * Picks the listener this instance reacts to: death when true, incoming damage when false,
     * because fire compares it with the event's flag.
     */
    private final boolean fatal;
    private final boolean preventDeath;
    private final boolean preventDamage;
    private final List<Action> actions;

    /**
     * Delegates with preventDamage set to false.
     */
    public DamageActionsAbility(Optional<Identifier> damageType, Optional<Identifier> potion, boolean consumePotion,
                                boolean fatal, boolean preventDeath, List<Action> actions, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        this(damageType, potion, consumePotion, fatal, preventDeath, false, actions, p, s, e);
    }

    /**
     * Delegates with no damage-name filter.
     */
    public DamageActionsAbility(Optional<Identifier> damageType, Optional<Identifier> potion, boolean consumePotion,
                                boolean fatal, boolean preventDeath, boolean preventDamage, List<Action> actions, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        this(damageType, potion, consumePotion, fatal, preventDeath, preventDamage, Optional.empty(), actions, p, s, e);
    }

    public DamageActionsAbility(Optional<Identifier> damageType, Optional<Identifier> potion, boolean consumePotion,
                                boolean fatal, boolean preventDeath, boolean preventDamage, Optional<String> damageName,
                                List<Action> actions, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.damageType = damageType;
        this.potion = potion;
        this.consumePotion = consumePotion;
        this.damageName = damageName;
        this.fatal = fatal;
        this.preventDeath = preventDeath;
        this.preventDamage = preventDamage;
        this.actions = actions;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.DAMAGE_ACTIONS.get();
    }

    /**
     * Returns true as soon as a matching instance has prevention set for this event kind, so later
     * instances are not evaluated. Matching instances without prevention run their actions and the
     * loop continues. Client-side calls and entities tagged "fenvilia.genetic_extraction" never
     * trigger anything.
     */
    private static boolean fire(LivingEntity entity, DamageSource source, boolean fatal) {
        if (entity.level().isClientSide() || entity.entityTags().contains("fenvilia.genetic_extraction")) return false;
        // Iterates over a copy, so actions that change the entity's enabled abilities cannot alter
        // the list being walked.
        for (var instance : List.copyOf(AbilityLookup.enabledInstances(entity, FenviliaAbilities.DAMAGE_ACTIONS.get()))) {
            var ability = instance.getAbility();
            var context = DataContext.forAbility(entity, instance);
            // The enabling handler is checked again at impact, so a condition that lapsed since
            // activation blocks the instance. The type filter uses an exact key, and the name
            // filter applies only when set.
            if (ability.fatal == fatal
                    && ability.getStateManager().getEnablingHandler().check(entity, instance, context)
                    && (ability.damageType.isEmpty() || source.typeHolder().is(ResourceKey.create(Registries.DAMAGE_TYPE, ability.damageType.get())))
                    && (ability.damageName.isEmpty() || DamageTypeNames.matches(source, ability.damageName.get()))) {
                // Only the main hand is inspected; a potion held in the off hand never satisfies
                // held_potion.
                var held = entity.getMainHandItem();
                if (ability.potion.isPresent()) {
                    var contents = held.get(DataComponents.POTION_CONTENTS);
                    // Skips to the next instance if the stack has no potion contents, holds an
                    // empty potion, or holds a different potion.
                    if (contents == null || contents.potion().isEmpty()
                            || !contents.potion().get().is(ResourceKey.create(Registries.POTION, ability.potion.get()))) continue;
                }
                // Health is set to 1 before the actions run, so they see a living entity; the
                // death itself is cancelled by the listener after fire returns true.
                if (fatal && ability.preventDeath) entity.setHealth(1.0F);
                // Consumption requires the potion filter, so consume_potion without held_potion
                // removes nothing.
                if (ability.consumePotion && ability.potion.isPresent()) held.shrink(1);

                Action.runList(ability.actions, context);
                // preventDeath has no effect on incoming damage, and preventDamage has no effect
                // on death, because each is tested only against its own event kind.
                if ((fatal && ability.preventDeath) || (!fatal && ability.preventDamage)) return true;
            }
        }
        return false;
    }

    /**
     * Each call adds another pair of listeners, so it must run only once, or the actions would
     * fire twice per hit.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            // An event that another handler has already cancelled is ignored, so no actions run
            // for it.
            if (!event.isCanceled() && fire(event.getEntity(), event.getSource(), false)) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            // Cancelling the death leaves the entity alive at the 1 health that fire set.
            if (!event.isCanceled() && fire(event.getEntity(), event.getSource(), true)) {
                event.setCanceled(true);
            }
        });
    }

    /**
     * Links CODEC to the ability registry entry and supplies the generated documentation text.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<DamageActionsAbility> {
        @Override
        public MapCodec<DamageActionsAbility> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, DamageActionsAbility> doc, HolderLookup.Provider registries) {
            doc.setDescription("Runs JSON actions on incoming or fatal damage. Optional exact damage type and held-potion requirements; optional potion consumption or death prevention. Active instances only, with resource requirements rechecked for each event.");
            doc.add("damage_type", TYPE_STRING, "Optional exact damage-type ID; omitted accepts all damage.");
            doc.add("damage_name", TYPE_STRING, "Optional complete damage registry path across all namespaces, e.g. frost matches fenvilia:frost and othermod:frost but not frostbite. When both filters are specified, both must match.");
            doc.add("held_potion", TYPE_STRING, "Optional potion ID required in the main hand.");
            doc.add("consume_potion", TYPE_BOOLEAN, "Consume one held potion after matching damage. Defaults to false.");
            doc.add("fatal", TYPE_BOOLEAN, "Listen for death instead of incoming damage. Defaults to false.");
            doc.add("prevent_death", TYPE_BOOLEAN, "Cancel matching death and restore one health before actions. Defaults to false.");
            doc.add("prevent_damage", TYPE_BOOLEAN, "Cancel matching incoming damage, including modded damage types when damage_type is omitted. Defaults to false; fatal must be false.");
            doc.add("actions", TYPE_ACTION_LIST, "Actions run in the damaged entity's ability context.");
        }
    }
}

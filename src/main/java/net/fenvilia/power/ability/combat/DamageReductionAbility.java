/*
 * Lowers incoming damage for entities with enabled instances of this ability. On each
 * incoming-damage event, a single listener gathers the instances whose conditions and
 * include/exclude filters pass. It keeps the one with the lowest clamped multiplier, and either
 * scales the event amount or cancels the hit and reapplies the reduced amount under a replacement
 * damage type. It then runs the selected instance's hit actions. The thread-local REPLACEMENTS set
 * holds the UUIDs of entities that are being re-hurt, so the event raised by the reapplied hit
 * passes through unreduced.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Event-driven incoming-damage reduction before armor. */
public final class DamageReductionAbility extends Ability {
    /**
     * Defaults: an empty include list, which accepts all damage; exclusion of the
     * #minecraft:bypasses_invulnerability tag; a multiplier of 0.2; no replacement type; and no
     * actions.
     */
    public static final MapCodec<DamageReductionAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("damage_types", List.of()).forGetter(a -> a.types),
            Codec.STRING.listOf().optionalFieldOf("excluded_damage_types", List.of("#minecraft:bypasses_invulnerability")).forGetter(a -> a.excluded),
            FloatValueHolder.CODEC.optionalFieldOf("damage_multiplier", new FloatValueHolder(0.2F)).forGetter(a -> a.multiplier),
            Identifier.CODEC.optionalFieldOf("replacement_damage_type").forGetter(a -> a.replacement),
            Action.LIST_CODEC.optionalFieldOf("hit_actions", List.of()).forGetter(a -> a.actions),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(i, DamageReductionAbility::new));

    /**
     * Each entry is either a damage-type ID or a "#"-prefixed tag ID; the constructor parses both
     * lists, so a malformed entry fails when the ability is built.
     */
    private final List<String> types;
    private final List<String> excluded;
    /**
     * Evaluated for every hit in the instance's data context, so the multiplier can change between
     * hits.
     */
    private final FloatValueHolder multiplier;
    /**
     * When present, the reduced damage is dealt as a fresh hit of this type instead of by editing
     * the event amount.
     */
    private final Optional<Identifier> replacement;
    private final List<Action> actions;
    // Entities currently receiving a replacement hit, so it is not reduced again.
    private static final ThreadLocal<Set<UUID>> REPLACEMENTS = ThreadLocal.withInitial(HashSet::new);

    public DamageReductionAbility(List<String> types, List<String> excluded, FloatValueHolder multiplier,
                                  Optional<Identifier> replacement, List<Action> actions,
                                  AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.types = List.copyOf(types);
        this.excluded = List.copyOf(excluded);
        this.multiplier = multiplier;
        this.replacement = replacement;
        this.actions = List.copyOf(actions);
        // Fail early on malformed IDs.
        Stream.concat(types.stream(), excluded.stream()).toList().forEach(type -> Identifier.parse(type.startsWith("#") ? type.substring(1) : type));
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.DAMAGE_REDUCTION.get(); }

    /**
     * Returns true at the first entry that matches: "#minecraft:x" tests tag membership and
     * "minecraft:x" tests the exact key. An empty list returns false, so an empty exclusion list
     * excludes nothing; an empty include list is treated as accept-all by the caller.
     */
    private static boolean matches(net.minecraft.world.damagesource.DamageSource source, List<String> types) {
        for (var raw : types) {
            var id = Identifier.parse(raw.startsWith("#") ? raw.substring(1) : raw);
            if (raw.startsWith("#") ? source.is(TagKey.create(Registries.DAMAGE_TYPE, id))
                    : source.is(ResourceKey.create(Registries.DAMAGE_TYPE, id))) return true;
        }
        return false;
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            var hit = event.getEntity();
            var guarded = REPLACEMENTS.get();
            // Skips cancelled events, client-side entities, and entities that are already
            // receiving a replacement hit from this listener.
            if (event.isCanceled() || !(hit.level() instanceof ServerLevel level) || guarded.contains(hit.getUUID())) return;

            AbilityInstance<DamageReductionAbility> selected = null;
            // Starting at 1 means a multiplier of 1 or more never selects an instance, so such an
            // instance neither changes damage nor runs actions.
            float strongest = 1.0F;

            for (var instance : AbilityLookup.enabledInstances(hit, FenviliaAbilities.DAMAGE_REDUCTION.get())) {
                var ability = instance.getAbility();
                var context = DataContext.forAbility(hit, instance);
                if (!ability.getStateManager().getEnablingHandler().check(hit, instance, context)
                        || (!ability.types.isEmpty() && !matches(event.getSource(), ability.types))
                        || matches(event.getSource(), ability.excluded)) continue;
                float multiplier = ability.multiplier.get(context);
                // Non-finite results are ignored, and the value is clamped to 0–1: 1.5 becomes 1
                // and is never chosen, while -0.3 becomes 0. The strict comparison means that on a
                // tie the earlier instance wins. Reductions do not stack.
                if (Float.isFinite(multiplier) && Math.clamp(multiplier, 0F, 1F) < strongest) {
                    strongest = Math.clamp(multiplier, 0F, 1F);
                    selected = instance;
                }
            }

            if (selected == null) return;
            var ability = selected.getAbility();
            // Example: a 10-damage hit with matching multipliers 0.5 and 0.2 selects 0.2, giving
            // 2.0.
            float reduced = event.getAmount() * strongest;

            if (ability.replacement.isEmpty()) {
                event.setAmount(reduced);
            } else {
                // Throws if the replacement ID is not registered as a damage type.
                var type = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                        .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, ability.replacement.get()));
                var original = event.getSource();
                // The original hit is cancelled and replaced by a new source with the same direct
                // entity, causing entity and position, so attribution carries over.
                event.setCanceled(true);
                // The guard is added before hurtServer so that the nested incoming-damage event is
                // skipped at the early return. The finally block clears it even if hurting throws.
                guarded.add(hit.getUUID());
                try {
                    // A reduced amount of 0 deals no new hit, so the original damage is fully
                    // absorbed.
                    if (reduced > 0F) {
                        hit.hurtServer(level, new net.minecraft.world.damagesource.DamageSource(
                                type, original.getDirectEntity(), original.getEntity(), original.getSourcePosition()), reduced);
                    }
                } finally {
                    guarded.remove(hit.getUUID());
                }
            }
            // Runs in both branches, after the damage is adjusted, using the selected instance's
            // context.
            Action.runList(ability.actions, DataContext.forAbility(hit, selected));
        });
    }

    /**
     * Links CODEC to the ability registry entry and supplies the generated documentation text.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<DamageReductionAbility> {
        @Override public MapCodec<DamageReductionAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, DamageReductionAbility> doc, HolderLookup.Provider registries) {
            doc.setDescription("Event-driven incoming-damage reduction before armor. IDs and #tags are supported. Empty damage_types accepts all; strongest matching reduction wins, rather than stacking. Optional replacement preserves attacker attribution and cannot recursively trigger this ability. Conditions are rechecked at impact.");
            doc.addOptional("damage_types", SettingType.simple("List of damage IDs or #tags"), "Included damage types; empty accepts all.");
            doc.addOptional("excluded_damage_types", SettingType.simple("List of damage IDs or #tags"), "Excluded types; defaults to #minecraft:bypasses_invulnerability.");
            doc.addOptional("damage_multiplier", SettingType.simple("Dynamic float"), "Remaining damage, clamped to 0-1 (0.2 means 80% reduction).", 0.2D);
            doc.addOptional("replacement_damage_type", TYPE_STRING, "Optional damage-type ID for the reduced hit.");
            doc.addOptional("hit_actions", TYPE_ACTION_LIST, "Native actions at the absorbing entity on a matched reduced hit.");
        }
    }
}

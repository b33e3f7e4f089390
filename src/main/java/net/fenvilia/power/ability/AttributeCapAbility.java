/*
 * Caps one attribute's final value on server-side living entities by adding a single
 * total-multiplied correction per attribute. Each enabled ability instance records its cap and the
 * game time of its latest refresh in per-entity state. Every update merges the live entries to the
 * lowest maximum per attribute, measures the final value without the correction, and then adds,
 * replaces or removes the correction. Entries not refreshed for more than two game ticks are
 * dropped, so a cap whose instance stops ticking without lastTick still goes away. Entity tick
 * listeners from registerEvents re-run the update around every living entity's tick, so the
 * correction follows changes to other modifiers.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.power.AttributeValues;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Adds one transient correction that caps the final value, including multiplicative bonuses. */
public final class AttributeCapAbility extends Ability {
    /**
     * One instance's cap settings, plus the game time it was last refreshed, which is used to find
     * stale activations.
     */
    private record Entry(AttributeCapAbility settings, long refreshed) {}
    /**
     * Per-entity cap state: weakly keyed entries per ability instance, and the attributes that had
     * a limit at the last update, so the next update can remove corrections whose cap has since
     * gone.
     */
    private static final class State {
        final Map<AbilityInstance<?>, Entry> entries = new WeakHashMap<>();
        final Set<Holder<Attribute>> applied = new HashSet<>();
    }
    /**
     * Weakly keyed by entity and shared by all instances of this ability. It is only written on
     * the server, because every caller returns early on the client.
     */
    private static final Map<LivingEntity, State> ACTIVE = new WeakHashMap<>();

    /**
     * maximum must be non-negative, so a cap never asks for a negative final value.
     */
    public static final MapCodec<AttributeCapAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Attribute.CODEC.fieldOf("attribute").forGetter(ability -> ability.attribute),
            Codec.doubleRange(0.0, Double.MAX_VALUE).fieldOf("maximum").forGetter(ability -> ability.maximum),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, AttributeCapAbility::new));

    private final Holder<Attribute> attribute;
    private final double maximum;

    public AttributeCapAbility(Holder<Attribute> attribute, double maximum, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.attribute = attribute;
        this.maximum = maximum;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.ATTRIBUTE_CAP.get();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        refresh(entity, instance);
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // A disabled tick is handled like lastTick, so the entry and correction go at once instead
        // of waiting two ticks to turn stale.
        if (enabled) refresh(entity, instance); else lastTick(entity, instance);
        return true;
    }

    private void refresh(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        // put replaces this instance's earlier entry, so each instance holds one entry stamped
        // with the current game time.
        ACTIVE.computeIfAbsent(entity, ignored -> new State())
                .entries.put(instance, new Entry(this, entity.level().getGameTime()));
        update(entity);
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        State state = ACTIVE.get(entity);
        if (state != null) {
            state.entries.remove(instance);
            update(entity);
        }
    }

    /**
     * The id depends only on the attribute, not on the instance, so overlapping caps share one
     * modifier; for example, attribute minecraft:movement_speed gives
     * fenvilia:attribute_cap/minecraft/movement_speed.
     */
    private static Identifier modifierId(Holder<Attribute> attribute) {
        Identifier key = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
        return Identifier.fromNamespaceAndPath("fenvilia", "attribute_cap/" + key.getNamespace() + "/" + key.getPath());
    }

    private static void update(LivingEntity entity) {
        State state = ACTIVE.get(entity);
        if (state == null) return;
        // An entry refreshed at game time 100 survives through time 102 and is removed at 103.
        state.entries.values().removeIf(entry -> entity.level().getGameTime() - entry.refreshed > 2L);
        Map<Holder<Attribute>, Double> limits = new HashMap<>();
        for (Entry entry : state.entries.values())
            limits.merge(entry.settings.attribute, entry.settings.maximum, Math::min);
        // Also visits attributes that were capped last time, so a correction whose cap vanished is
        // still removed.
        HashSet<Holder<Attribute>> attributes = new HashSet<>(state.applied);
        attributes.addAll(limits.keySet());
        for (Holder<Attribute> holder : attributes) {
            AttributeInstance instance = entity.getAttribute(holder);
            if (instance == null) continue;
            Identifier id = modifierId(holder);
            AttributeModifier previous = instance.getModifier(id);
            Double limit = limits.get(holder);
            // Final value with this correction left out.
            double raw = AttributeValues.without(instance, id);
            // A missing limit, or a value already at or under it, needs no correction; the cap
            // never raises a value.
            if (limit == null || raw <= limit) {
                if (previous != null) instance.removeModifier(id);
                continue;
            }
            // ADD_MULTIPLIED_TOTAL scales the final value by 1 + amount, so this amount lands
            // exactly on the limit. For example, raw 0.2 and limit 0.15 give -0.25, and 0.2 × 0.75
            // = 0.15. Since raw > limit ≥ 0, the amount lies in [-1, 0).
            double amount = limit / raw - 1.0;
            // The modifier is rebuilt only when the amount moves past the tolerance, not on every
            // tick.
            if (previous == null || Math.abs(previous.amount() - amount) > 1.0e-12) {
                instance.removeModifier(id);
                instance.addTransientModifier(new AttributeModifier(
                        id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        // applied now mirrors the current limits, ready for the next update's cleanup pass.
        state.applied.clear();
        state.applied.addAll(limits.keySet());
        // Once no instance remains, the entity's state is dropped entirely.
        if (state.entries.isEmpty()) {
            ACTIVE.remove(entity);
        }
    }

    /**
     * Must be registered once on the NeoForge bus. Updating both before and after each living
     * entity tick keeps the cap current after modifier changes made during the tick.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre event) -> {
            if (!event.getEntity().level().isClientSide() && event.getEntity() instanceof LivingEntity living) update(living);
        });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            if (!event.getEntity().level().isClientSide() && event.getEntity() instanceof LivingEntity living) update(living);
        });
        // Drop all tracked state when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ignored) -> ACTIVE.clear());
    }

    /**
     * Exposes CODEC and the documented settings to Palladium's ability registry.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<AttributeCapAbility> {
        @Override public MapCodec<AttributeCapAbility> codec() { return CODEC; }
        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, AttributeCapAbility> builder, HolderLookup.Provider provider) {
            builder.add("attribute", SettingType.simple("Identifier"), "Attribute modified by this ability.");
            builder.add("maximum", SettingType.simple("Number"), "Upper limit for the final attribute value.");
            builder.setDescription("Caps the final configured attribute at maximum, including additive, base-multiplied and total-multiplied bonuses such as sprint. Never raises a lower value or changes the base. One transient correction per attribute; overlapping caps use the lowest ceiling. Recalculates only active holders, skips unchanged modifiers, and removes the correction on disable/loss or stale activation.");
        }
    }
}

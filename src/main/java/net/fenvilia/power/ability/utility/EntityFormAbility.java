/*
 * Gives a living entity the default dimensions of a chosen entity type while the ability is
 * enabled. tick resolves the configured string into a type and records it per entity and ability
 * reference in a client or server cache, chosen by the entity's side. Whenever that selection
 * changes, tick calls refreshDimensions. The EntityEvent.Size listener then reads the earliest
 * recorded form and applies its dimensions, scaled by the entity's own scale. The leave-level and
 * server-stopped listeners clear cache entries.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.StringValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class EntityFormAbility extends Ability {
    public static final MapCodec<EntityFormAbility> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    StringValueHolder.CODEC.fieldOf("entity_type")
                            .forGetter(a -> a.type),
                    propertiesCodec(), stateCodec(), energyBarUsagesCodec()
            ).apply(i, EntityFormAbility::new));
    private final StringValueHolder type;
    /**
     * Weak keys let entries vanish once an entity is no longer referenced, and the synchronized
     * wrapper guards access to each map. Keeping separate client and server maps stops one side's
     * state from answering for the other. The inner maps keep insertion order, which active relies
     * on.
     */
    private static final Map<LivingEntity, Map<AbilityReference, EntityType<?>>> SERVER =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<LivingEntity, Map<AbilityReference, EntityType<?>>> CLIENT =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static Map<LivingEntity, Map<AbilityReference, EntityType<?>>> cache(
            LivingEntity entity
    ) {
        return entity.level().isClientSide() ? CLIENT : SERVER;
    }

    public EntityFormAbility(
            StringValueHolder type, AbilityProperties properties,
            AbilityStateManager state, List<EnergyBarUsage> usages
    ) {
        super(properties, state, usages);
        this.type = type;
    }

    /**
     * Returns null for an unparseable or unregistered id, for the player and ender dragon types,
     * and for types without a default attribute supplier. A configured string naming any of these
     * therefore acts like a disabled ability.
     */
    public static EntityType<?> resolve(String raw) {
        var id = Identifier.tryParse(raw);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return null;
        }
        var result = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        return result != EntityType.PLAYER && result != EntityType.ENDER_DRAGON
                && DefaultAttributes.hasSupplier(result) ? result : null;
    }

    /**
     * When several ability references hold forms, the earliest inserted one that is still present
     * wins.
     */
    public static EntityType<?> active(LivingEntity entity) {
        var forms = cache(entity).get(entity);
        return forms == null || forms.isEmpty() ? null
                : forms.values().iterator().next();
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.ENTITY_FORM.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // A disabled tick resolves to null, so the same code path that sets a form also removes
        // it.
        var selected = enabled
                ? resolve(type.get(DataContext.forAbility(entity, instance))) : null;
        var forms = cache(entity).get(entity);
        var previous = forms == null ? null : forms.get(instance.getReference());
        // Registry entity types are single instances, so identity comparison detects an unchanged
        // selection and skips a needless size refresh.
        if (previous == selected) {
            return true;
        }
        // The entity's entry is removed once its last form is gone, so active returns null and the
        // Size listener leaves the vanilla size alone.
        if (selected == null) {
            if (forms != null) {
                forms.remove(instance.getReference());
                if (forms.isEmpty()) {
                    cache(entity).remove(entity);
                }
            }
        } else {
            // Putting a new type under an existing reference replaces the value but keeps its
            // position in the LinkedHashMap, so it does not change which form is active.
            cache(entity).computeIfAbsent(entity, key -> new LinkedHashMap<>())
                    .put(instance.getReference(), selected);
        }
        // Recomputing dimensions fires EntityEvent.Size, where the listener applies the new form
        // or falls back to the default size.
        entity.refreshDimensions();
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Reuses tick with enabled false to clear this reference and refresh the size.
        tick(entity, instance, false);
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((EntityEvent.Size e) -> {
            var entity = e.getEntity();
            if (entity instanceof LivingEntity living) {
                var form = active(living);
                if (form != null) {
                    // The type's default dimensions are multiplied by the entity's scale. For
                    // example, a scale of 2 on a type 0.6 wide gives 1.2 wide.
                    e.setNewSize(form.getDimensions().scale(living.getScale()));
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent e) -> {
            var entity = e.getEntity();
            if (entity instanceof LivingEntity living) {
                // All forms of the entity on its side are dropped. They are re-recorded by the
                // next tick that still selects a type.
                cache(living).remove(living);
            }
        });
        // Both caches are cleared when the server stops, including client entries.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            SERVER.clear();
            CLIENT.clear();
        });
    }

    public static final class Serializer
            extends FenviliaAbilitySerializer<EntityFormAbility> {
        @Override
        public MapCodec<EntityFormAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(
                CodecDocumentationBuilder<Ability, EntityFormAbility> b,
                HolderLookup.Provider provider
        ) {
            b.setDescription(
                    "Use a living entity type's default dimensions and eye height. " +
                            "No AI, equipment suppression or attribute changes. " +
                            "Supports a constant ID or native string value."
            );
            b.add("entity_type", TYPE_ANY,
                    "Registered living type; player profiles and the multipart " +
                            "ender dragon are excluded.");
        }
    }
}

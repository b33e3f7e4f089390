/*
 * Multiplies an entity's hitbox width, height and optionally eye height while the ability is
 * enabled. Enabled instances are stored per entity, keyed by ability reference. firstTick and
 * lastTick update that map and call refreshDimensions, which makes the game fire EntityEvent.Size.
 * The listener installed by registerEvents folds the multipliers of every stored instance into the
 * new size there. tick makes the client mirror the enabled state so both sides compute the same
 * size, and the map is cleared when the server stops.
 */
package net.fenvilia.power.ability.movement;

import com.google.common.collect.MapMaker;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Scales an entity's hitbox width and height while enabled, applied through the
 * {@code EntityEvent.Size} event. Multipliers of all active instances combine, and eye height
 * optionally scales along with the height.
 */
public final class HitboxScaleAbility extends Ability {

    /**
     * Each multiplier is limited to 0.05-16 and defaults to 1, the neutral factor.
     */
    public static final MapCodec<HitboxScaleAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.floatRange(0.05F, 16.0F).optionalFieldOf("width", 1.0F).forGetter(a -> a.width),
            Codec.floatRange(0.05F, 16.0F).optionalFieldOf("height", 1.0F).forGetter(a -> a.height),
            Codec.BOOL.optionalFieldOf("scale_eye_height", true).forGetter(a -> a.scaleEyeHeight),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, HitboxScaleAbility::new));

    /**
     * Weak keys let unloaded entities be collected without a lastTick; Guava's weak-key map
     * compares keys by identity.
     */
    private static final Map<LivingEntity, Map<AbilityReference, HitboxScaleAbility>> ACTIVE = new MapMaker().weakKeys().makeMap();

    private final float width;
    private final float height;
    private final boolean scaleEyeHeight;

    /**
     * Keeps eye-height scaling on, matching the codec default.
     */
    public HitboxScaleAbility(float width, float height, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        this(width, height, true, properties, stateManager, energyBarUsages);
    }

    public HitboxScaleAbility(float width, float height, boolean scaleEyeHeight, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.width = width;
        this.height = height;
        this.scaleEyeHeight = scaleEyeHeight;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.HITBOX_SCALE.get();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Re-enabling the same reference replaces its entry, so one reference's multipliers are
        // never counted twice.
        ACTIVE.computeIfAbsent(entity, unused -> new HashMap<>()).put(instance.getReference(), this);
        entity.refreshDimensions();
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        Map<AbilityReference, HitboxScaleAbility> active = ACTIVE.get(entity);
        // Returns early when this reference was not stored, so no refresh is triggered for it.
        if (active == null || active.remove(instance.getReference()) == null) return;
        // Removing the empty map makes the size listener return early, leaving the unscaled
        // dimensions in place.
        if (active.isEmpty()) ACTIVE.remove(entity);
        entity.refreshDimensions();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // The client follows enabled-state changes itself so both sides resize.
        if (entity.level().isClientSide()) {
            Map<AbilityReference, HitboxScaleAbility> active = ACTIVE.get(entity);
            // Presence in the map stands for the client's last known state, so firstTick and
            // lastTick run only when that state changes.
            boolean present = active != null && active.containsKey(instance.getReference());
            if (enabled && !present) this.firstTick(entity, instance);
            else if (!enabled && present) this.lastTick(entity, instance);
        }
        return true;
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((EntityEvent.Size event) -> {
            Map<AbilityReference, HitboxScaleAbility> active = ACTIVE.get(event.getEntity());
            if (active == null) return;
            // Products start at 1; with one instance of height 2 (eye scaling on) and one of
            // height 0.5 (eye scaling off), height becomes 1 while eye height becomes 2.
            float width = 1.0F, height = 1.0F, eyeHeight = 1.0F;
            for (HitboxScaleAbility a : active.values()) {
                width *= a.width;
                height *= a.height;
                if (a.scaleEyeHeight) eyeHeight *= a.height;
            }
            EntityDimensions newSize = event.getNewSize();
            // scale applies the width and height products, then withEyeHeight sets eye height from
            // the unscaled size times the eye product, so instances with scale_eye_height false
            // leave eye height alone.
            event.setNewSize(newSize.scale(width, height).withEyeHeight(newSize.eyeHeight() * eyeHeight));
        });
        // Clearing on server stop drops entries left from a world that is no longer running.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> ACTIVE.clear());
    }

    public static final class Serializer extends FenviliaAbilitySerializer<HitboxScaleAbility> {

        @Override
        public MapCodec<HitboxScaleAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, HitboxScaleAbility> builder, HolderLookup.Provider registries) {
            builder.addOptional("width", SettingType.simple("Number"), "Hitbox width scale.");
            builder.addOptional("height", SettingType.simple("Number"), "Hitbox height scale.");
            builder.addOptional("scale_eye_height", SettingType.simple("Boolean"), "Scale eye height together with the hitbox.");

            builder.setDescription("Scales hitbox width and height independently while enabled, on both sides. scale_eye_height defaults to true; false preserves eye height. Multipliers combine; disabling restores the underlying pose dimensions. Dimensions refresh only on state changes.");
        }
    }
}

/*
 * Replaces the ground friction used in movement with a configured coefficient while the ability is
 * enabled. firstTick and lastTick register and unregister each instance's friction in a shared
 * per-entity map. The static friction method takes the block's own friction and returns the
 * largest registered value. When none is registered, it returns the block friction, lowered to 0.6
 * on slippery ground if motor skill 1 is active. Weak keys let entities and instances that are no
 * longer referenced drop out of the map.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.utility.MotorSkillAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Overrides the ground friction used for movement while enabled, on both the server and the client.
 */
public final class GroundFrictionAbility extends Ability {

    /**
     * Friction is bounded to 0.01-1.098, just under 1/0.91 (about 1.0989), the limit the
     * documentation gives for avoiding runaway acceleration; the default 1.08 slides further than
     * ice.
     */
    public static final MapCodec<GroundFrictionAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.floatRange(0.01F, 1.098F).optionalFieldOf("friction", 1.08F).forGetter(a -> a.friction),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, GroundFrictionAbility::new));

    /** Active instances per entity, mapped to their configured friction. Max across active instances wins. */
    private static final Map<LivingEntity, Map<AbilityInstance<?>, Float>> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    private final float friction;

    public GroundFrictionAbility(float friction, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.friction = friction;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.GROUND_FRICTION.get();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Keyed by instance, so re-activating the same instance overwrites its entry instead of
        // adding a second one.
        ACTIVE.computeIfAbsent(entity, e -> new WeakHashMap<>()).put(instance, this.friction);
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        Map<AbilityInstance<?>, Float> instances = ACTIVE.get(entity);
        if (instances != null) {
            instances.remove(instance);
            // Dropping the entity once its last instance ends lets friction() fall back to the
            // block value through its null check.
            if (instances.isEmpty()) {
                ACTIVE.remove(entity);
            }
        }
    }

    /**
     * Returns the friction the entity should use on a block whose own friction is vanillaFriction.
     */
    public static float friction(LivingEntity entity, float vanillaFriction) {
        // An active motor skill 1 turns slippery ground (0.9 and above) into normal 0.6 friction.
        float effectiveFriction = vanillaFriction >= 0.9F && MotorSkillAbility.active(entity, 1)
                ? 0.6F : vanillaFriction;
        Map<AbilityInstance<?>, Float> instances = ACTIVE.get(entity);
        // Any registered override beats the block value, including the motor-skill adjustment;
        // with overrides 0.8 and 1.05 registered, 1.05 is returned on every block.
        return (instances != null && !instances.isEmpty()) ? java.util.Collections.max(instances.values()) : effectiveFriction;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<GroundFrictionAbility> {

        @Override
        public MapCodec<GroundFrictionAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, GroundFrictionAbility> builder, HolderLookup.Provider registries) {
            builder.setDescription("Overrides ground friction using vanilla movement physics, on client and server, without changing blocks or movement-speed stats. Normal blocks are about 0.6, ice 0.98, blue ice 0.989; default 1.08 gives longer sliding. Values stay below 1/0.91 to prevent runaway acceleration. Highest enabled override wins. Air, swimming and flight are unchanged.");

            builder.addOptional("friction", TYPE_FLOAT, "Ground friction coefficient (0.01-1.098). Higher values preserve momentum and reduce ground steering.", 1.08D);
        }
    }
}

/*
 * Adds a horizontal push in the look direction whenever an entity with an enabled instance really
 * jumps. The ability has no tick logic of its own. registerEvents installs a LivingJumpEvent
 * listener that, on the server, fetches the entity's enabled instances through AbilityLookup. For
 * each one it resolves and clamps the forward value, then passes the entity's current movement
 * plus the push to DirectedMotionAbility.motion. The vertical part of the current movement is
 * passed on unchanged.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Adds look-directed horizontal velocity to an <em>actual</em> jump while enabled. The vertical
 * jump stays vanilla's; the horizontal kick is added on the server through
 * {@link DirectedMotionAbility#motion}.
 *
 * <p>Hooks {@link LivingEvent.LivingJumpEvent}, so it only fires on a real jump, not on a midair
 * activation press.
 */
public final class JumpImpulseAbility extends Ability {

    /**
     * forward defaults to a constant 1 when omitted.
     */
    public static final MapCodec<JumpImpulseAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            FloatValueHolder.CODEC.optionalFieldOf("forward", new FloatValueHolder(1.0F)).forGetter(a -> a.forward),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, JumpImpulseAbility::new));

    private final FloatValueHolder forward;

    /**
     * Wraps a fixed number in a constant holder, narrowing it to float.
     */
    public JumpImpulseAbility(double forward, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        this(new FloatValueHolder((float) forward), properties, stateManager, energyBarUsages);
    }

    public JumpImpulseAbility(FloatValueHolder forward, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.forward = forward;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.JUMP_IMPULSE.get();
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((LivingEvent.LivingJumpEvent event) -> {
            LivingEntity entity = event.getEntity();
            if (entity.level().isClientSide()) {
                return;
            }
            // Each enabled instance is handled separately, with its own resolved forward value.
            for (AbilityInstance<JumpImpulseAbility> instance : AbilityLookup.enabledInstances(entity, FenviliaAbilities.JUMP_IMPULSE.get())) {
                Vec3 look = entity.getLookAngle();
                // Dropping the vertical part before normalizing keeps the push horizontal and at
                // full strength at any pitch: looking 45° down along +x gives (0.707, -0.707, 0),
                // then (1, 0, 0). Looking straight up or down leaves a zero vector and no push.
                Vec3 horizontal = new Vec3(look.x, 0, look.z).normalize();
                // Clamped to 0-8 blocks per tick, so a resolved -1 gives no push and 10 gives 8.
                double forward = Math.clamp(instance.getAbility().forward.get(DataContext.forAbility(entity, instance)), 0.0F, 8.0F);
                // The current movement is included, so the jump's vertical speed and existing
                // momentum carry through.
                DirectedMotionAbility.motion(entity, entity.getDeltaMovement().add(horizontal.scale(forward)));
            }
        });
    }

    public static final class Serializer extends FenviliaAbilitySerializer<JumpImpulseAbility> {

        @Override
        public MapCodec<JumpImpulseAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, JumpImpulseAbility> builder, HolderLookup.Provider registries) {
            builder.setDescription("Adds look-directed horizontal velocity to actual jumps while enabled. Preserves vertical jump strength; conditions select sprint/crouch or other requirements.");

            builder.add("forward", TYPE_FLOAT_VALUE, "Horizontal impulse in blocks per tick, constant or dynamic value. Clamped to 0-8; defaults to one.");
        }
    }
}

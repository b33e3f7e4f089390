// Stand-in for Palladium's MultiJumpAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Extra jumps in the air: while the ability is enabled, each press of the jump key in the air uses
 * one of {@code maxJumps} jumps (MULTI_JUMPS_REMAINING) and sets the upward speed; landing restores them.
 */
public class MultiJumpAbility extends Ability {

    public static final MapCodec<MultiJumpAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 100).fieldOf("max_jumps").forGetter(a -> a.maxJumps),
            Codec.FLOAT.optionalFieldOf("jump_velocity", 0.42F).forGetter(a -> a.jumpVelocity),
            Codec.FLOAT.optionalFieldOf("forward_velocity", 0.0F).forGetter(a -> a.forwardVelocity),
            Identifier.CODEC.optionalFieldOf("sound").forGetter(a -> a.sound),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, MultiJumpAbility::new));

    private static final Serializer SERIALIZER = AbilitySerializers.register("multi_jump", new Serializer());

    private final int maxJumps;
    private final float jumpVelocity;
    private final float forwardVelocity;
    private final Optional<Identifier> sound;

    public MultiJumpAbility(int maxJumps, float jumpVelocity, float forwardVelocity, Optional<Identifier> sound,
                            AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.maxJumps = maxJumps;
        this.jumpVelocity = jumpVelocity;
        this.forwardVelocity = forwardVelocity;
        this.sound = sound;
    }

    /** Per instance: whether the jump key was down and the entity on the ground at its last tick. */
    private final java.util.Map<AbilityInstance<?>, boolean[]> keys = new java.util.WeakHashMap<>();

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // The jump key as the player's client last reported it; a press counts once, and only when
        // it went down in the air (a press on the ground is the ground jump).
        boolean jump = entity instanceof net.minecraft.server.level.ServerPlayer player && player.getLastClientInput().jump();
        boolean[] last = keys.computeIfAbsent(instance, ignored -> new boolean[]{false, true});
        boolean pressed = jump && !last[0] && !last[1];
        last[0] = jump;
        last[1] = entity.onGround();
        if (entity.onGround()) {
            instance.set(PalladiumDataComponents.Abilities.MULTI_JUMPS_REMAINING.get(), this.maxJumps);
            return enabled;
        }
        int remaining = instance.getOrDefault(PalladiumDataComponents.Abilities.MULTI_JUMPS_REMAINING.get(), this.maxJumps);
        if (enabled && pressed && remaining > 0) {
            Vec3 motion = entity.getDeltaMovement();
            Vec3 forward = entity.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize().scale(this.forwardVelocity);
            entity.setDeltaMovement(motion.x + forward.x, this.jumpVelocity, motion.z + forward.z);
            entity.resetFallDistance();
            instance.set(PalladiumDataComponents.Abilities.MULTI_JUMPS_REMAINING.get(), remaining - 1);
        }
        return enabled;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return SERIALIZER;
    }

    /** Reads "palladium:multi_jump". */
    public static class Serializer extends AbilitySerializer<MultiJumpAbility> {
        @Override
        public MapCodec<MultiJumpAbility> codec() {
            return CODEC;
        }
    }
}

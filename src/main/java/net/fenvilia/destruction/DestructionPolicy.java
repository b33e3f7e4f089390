/*
 * Holds the tunable rules for one destruction effect and applies them per block. localStrength
 * scales an effect's strength by where a point sits in a DestructionShape's frame, and allows then
 * compares a block's hardness with that strength. The shorter constructors fill the same defaults
 * as CODEC, except for drops, allow_negative_hardness and max_blocks, which they always take as
 * arguments.
 */
package net.fenvilia.destruction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public record DestructionPolicy(boolean allowNegativeHardness, boolean drops, int maxBlocks,
                                float particleChance, float igniteChance, boolean ignoreLegacyToggle,
                                DestructionFalloff falloff) {
    /**
     * Each shorter constructor drops the last component and delegates one step up the chain, so
     * each default is set once: falloff NONE, then legacy toggle false, ignite chance 0 and
     * particle chance 1.
     */
    public DestructionPolicy(boolean allowNegativeHardness, boolean drops, int maxBlocks,
                             float particleChance, float igniteChance, boolean ignoreLegacyToggle) {
        this(allowNegativeHardness, drops, maxBlocks, particleChance, igniteChance, ignoreLegacyToggle, DestructionFalloff.NONE);
    }
    public DestructionPolicy(boolean allowNegativeHardness, boolean drops, int maxBlocks,
                             float particleChance, float igniteChance) {
        this(allowNegativeHardness, drops, maxBlocks, particleChance, igniteChance, false);
    }

    public DestructionPolicy(boolean allowNegativeHardness, boolean drops, int maxBlocks, float particleChance) {
        this(allowNegativeHardness, drops, maxBlocks, particleChance, 0F);
    }

    public DestructionPolicy(boolean allowNegativeHardness, boolean drops, int maxBlocks) {
        this(allowNegativeHardness, drops, maxBlocks, 1F);
    }

    private static final Codec<DestructionFalloff> FALLOFF_CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.validate(v -> Set.of("none", "radial", "lateral").contains(v)
            ? DataResult.success(v)
            : DataResult.error(() -> "Unknown destruction falloff mode: " + v))
            .optionalFieldOf("mode", "none").forGetter(DestructionFalloff::mode),
        Codec.doubleRange(0D, 0.999999D).optionalFieldOf("core_radius", 0.2D).forGetter(DestructionFalloff::coreRadius),
        Codec.doubleRange(0D, 1D).optionalFieldOf("edge_strength", 0.25D).forGetter(DestructionFalloff::edgeStrength)
    ).apply(i, DestructionFalloff::new));

    /**
     * A missing field takes its default, but a present value outside its range, such as max_blocks
     * 0 or a chance of 1.5, fails decoding.
     */
    public static final Codec<DestructionPolicy> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("allow_negative_hardness", false).forGetter(DestructionPolicy::allowNegativeHardness),
            Codec.BOOL.optionalFieldOf("drops", true).forGetter(DestructionPolicy::drops),
            Codec.intRange(1, 4096).optionalFieldOf("max_blocks", 256).forGetter(DestructionPolicy::maxBlocks),
            Codec.floatRange(0F, 1F).optionalFieldOf("particle_chance", 1F).forGetter(DestructionPolicy::particleChance),
            Codec.floatRange(0F, 1F).optionalFieldOf("ignite_chance", 0F).forGetter(DestructionPolicy::igniteChance),
            Codec.BOOL.optionalFieldOf("ignore_legacy_toggle", false).forGetter(DestructionPolicy::ignoreLegacyToggle),
            FALLOFF_CODEC.optionalFieldOf("falloff", DestructionFalloff.NONE).forGetter(DestructionPolicy::falloff)
    ).apply(i, (negative, drop, maximum, particles, ignite, legacy, falloff) ->
            new DestructionPolicy(negative, drop, maximum, particles, ignite, legacy, falloff)));

    public DestructionPolicy withMaxBlocks(int maximum) {
        return new DestructionPolicy(allowNegativeHardness, drops, maximum, particleChance, igniteChance, ignoreLegacyToggle, falloff);
    }

    /**
     * Maps point onto the frame's axes and normalises it so the shape's boundary gives 1, then
     * passes the squared value to falloff.strength. Strength comes back unchanged when falloff is
     * off, when edge_strength is 1, or within half a block of the origin on all three world axes.
     */
    public float localStrength(float strength, Vec3 point, DestructionShape shape, DestructionShape.Frame frame) {
        if (falloff.mode().equals("none") || falloff.edgeStrength() == 1D) return strength;
        Vec3 delta = point.subtract(frame.origin());
        if (Math.abs(delta.x) <= 0.500001D && Math.abs(delta.y) <= 0.500001D && Math.abs(delta.z) <= 0.500001D) return strength;
        double x = delta.dot(frame.right()) * 2D / shape.width();
        double y = delta.dot(frame.up()) * 2D / shape.height();
        double z = delta.dot(frame.forward());
        double squared;
        if (falloff.mode().equals("lateral")) {
            if (shape.type().equals("cone")) {
                // For a lateral cone, x and y are divided by the cone's relative radius at this
                // depth. At z 5 of length 10, a lateral 0.5 becomes 1, which is on the wall. At or
                // behind the apex the radius is zero, so only an on-axis point gets 0 and every
                // other point gets 1.
                double width = Math.clamp(z / shape.length(), 0D, 1D);
                if (width <= 0.000001D) return falloff.strength(strength, x * x + y * y <= 0.000001D ? 0D : 1D);
                x /= width;
                y /= width;
            }
            // Lateral mode ignores depth: a box takes the larger of the two axes, and the round
            // shapes take the elliptical radius.
            squared = shape.type().equals("box")
                    ? Math.max(x * x, y * y)
                    : x * x + y * y;
        } else if (shape.type().equals("sphere") || shape.type().equals("hemisphere")) {
            // Sphere and hemisphere are centred on the origin, so z is scaled by half the length
            // in the same way as x and y.
            z *= 2D / shape.length();
            squared = x * x + y * y + z * z;
        } else {
            // Other radial shapes span 0 to length, so z is measured from the middle: with length
            // 10, z 0 and z 10 give -1 and 1, and z 5 gives 0.
            z = z * 2D / shape.length() - 1D;
            squared = shape.type().equals("box")
                    ? Math.max(Math.max(x * x, y * y), z * z)
                    : x * x + y * y + z * z;
        }
        return falloff.strength(strength, squared);
    }

    /**
     * Air, bedrock and a non-finite or negative strength always fail. Negative hardness defers to
     * the policy flag. Otherwise hardness 1.5 passes at strength 1.5 but not at 1.4.
     */
    public boolean allows(BlockState state, ServerLevel level, BlockPos pos, float strength) {
        if (state.isAir() || state.is(Blocks.BEDROCK) || !Float.isFinite(strength) || strength < 0F) return false;
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0F) return allowNegativeHardness;
        return hardness <= strength;
    }
}

/*
 * Holds the settings of a charge-up see-through effect and the arithmetic that turns hold time and
 * the number of obstructing layers into a forward range and an opacity. It keeps no mutable state:
 * callers pass the ticks held and the layer count. progress maps ticks to a 0–1 fraction, and
 * rangeAt and opacityAt blend linearly between starting and fully charged values using that
 * fraction.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class BlockTransparencyAbility extends Ability {
    /**
     * Out-of-range values fail decoding; charge_ticks may be 0, which progress treats as already
     * fully charged.
     */
    public static final MapCodec<BlockTransparencyAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(1, 32).optionalFieldOf("range", 12.0).forGetter(a -> a.range),
            Codec.doubleRange(.5, 8).optionalFieldOf("width", 5.0).forGetter(a -> a.width),
            Codec.floatRange(.01F, 1).optionalFieldOf("opacity", .25F).forGetter(a -> a.opacity),
            Codec.floatRange(.01F, 1).optionalFieldOf("layer_multiplier", .65F).forGetter(a -> a.layerMultiplier),
            Codec.intRange(2, 40).optionalFieldOf("update_interval", 5).forGetter(a -> a.interval),
            Codec.intRange(0, 1200).optionalFieldOf("charge_ticks", 60).forGetter(a -> a.chargeTicks),
            Codec.doubleRange(0, 32).optionalFieldOf("initial_range", 1.0).forGetter(a -> a.initialRange),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, BlockTransparencyAbility::new));

    public final double range;
    public final double width;
    public final double initialRange;
    public final float opacity;
    public final float layerMultiplier;
    public final int interval;
    public final int chargeTicks;

    public BlockTransparencyAbility(double range, double width, float opacity, float layerMultiplier, int interval,
                                    int chargeTicks, double initialRange,
                                    AbilityProperties properties, AbilityStateManager stateManager,
                                    List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.range = range;
        this.width = width;
        this.opacity = opacity;
        this.layerMultiplier = layerMultiplier;
        this.interval = interval;
        this.chargeTicks = chargeTicks;
        this.initialRange = initialRange;
    }

    @Override
    public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.BLOCK_TRANSPARENCY.get(); }
    /**
     * opacity times layerMultiplier to the power of layers, with negative layers counted as zero
     * and the result floored at 1/255, one 8-bit alpha step, so it never reaches zero. Opacity
     * .25, multiplier .65, 2 layers: .25 × .4225 ≈ .106.
     */
    public float opacityForLayers(int layers) {
        return Math.max(1 / 255.0F, opacity * (float) Math.pow(layerMultiplier, Math.max(0, layers)));
    }
    /**
     * Zero charge_ticks gives 1 at once; otherwise ticks/chargeTicks is clamped to 0–1, so 30 of
     * 60 ticks gives .5 and 90 of 60 gives 1.
     */
    public float progress(int ticks) {
        return chargeTicks == 0 ? 1.0F : Math.clamp((float) ticks / chargeTicks, 0.0F, 1.0F);
    }
    /**
     * Starts at initialRange capped by range and moves linearly to range: initial 1, range 12,
     * progress .5 gives 1 + 11 × .5 = 6.5. An initial_range above range yields range at every
     * progress.
     */
    public double rangeAt(float progress) {
        return Math.min(initialRange, range) + (range - Math.min(initialRange, range)) * progress;
    }
    /**
     * Blends from fully opaque 1 at progress 0 to opacityForLayers at progress 1; with the .106
     * above, progress .5 gives about .553.
     */
    public float opacityAt(int layers, float progress) {
        return 1.0F + (opacityForLayers(layers) - 1.0F) * progress;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<BlockTransparencyAbility> {
        @Override
        public MapCodec<BlockTransparencyAbility> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BlockTransparencyAbility> builder,
                                     HolderLookup.Provider lookupProvider) {
            builder.setDescription("Local-player-only transparent block models in a view-oriented volume. Reveals " +
                    "culled faces using the vanilla translucent terrain layer; restores affected sections on stop. " +
                    "No world edits, collision changes or server entity scans. Fluids and block-entity renderers " +
                    "remain unchanged. Alternative chunk renderers may need compatibility.");
            builder.add("range", TYPE_DOUBLE, "Forward length, 1-32 blocks; default 12.");
            builder.add("width", TYPE_DOUBLE, "View volume width and height, .5-8; default 5.");
            builder.add("opacity", TYPE_FLOAT, "First obstruction opacity, .01-1; default .25.");
            builder.add("layer_multiplier", TYPE_FLOAT, "Opacity multiplier for each intervening solid block; default .65.");
            builder.add("update_interval", TYPE_INT, "Minimum ticks between section updates; default 5. Maximum 4096 affected models.");
            builder.add("charge_ticks", TYPE_INT, "Hold time to reach full range and transparency; default 60 ticks. Zero applies instantly.");
            builder.add("initial_range", TYPE_DOUBLE, "Starting forward range, capped by range; default 1 block. Releasing resets the charge.");
        }
    }
}

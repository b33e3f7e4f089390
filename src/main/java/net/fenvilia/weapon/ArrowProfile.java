/*
 * Per-item arrow settings. They cover how the arrow looks (texture, optional item model, scale,
 * per-part colours) and what it does on hit (effects, burning time, whether it is consumed or left
 * in a player, how long it stays embedded). Every field decodes as optional, and DEFAULT matches
 * what an empty object decodes to. Changed copies are made through withVisual and
 * Visual.withColors, which ArrowDyeRecipe uses to change colours while keeping everything else.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

/** Visual and hit settings carried by an arrow item. */
public record ArrowProfile(Visual visual, List<MobEffectInstance> effects, int igniteTicks,
        boolean consumeOnHit, boolean leaveInPlayer, int embeddedTicks) {
    /** RGB per arrow part; -1 means undyed. */
    public record Colors(int tip, int shaft, int fletching) {
        /**
         * All three parts undyed.
         */
        public static final Colors DEFAULT = new Colors(-1, -1, -1);
        /**
         * Each part is either -1 or a 24-bit RGB value; a value carrying an alpha byte falls
         * outside the range and fails decoding.
         */
        public static final Codec<Colors> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(-1, 0xffffff).optionalFieldOf("tip", -1).forGetter(Colors::tip),
                Codec.intRange(-1, 0xffffff).optionalFieldOf("shaft", -1).forGetter(Colors::shaft),
                Codec.intRange(-1, 0xffffff).optionalFieldOf("fletching", -1).forGetter(Colors::fletching)
        ).apply(i, Colors::new));
        /**
         * Index 0 reads the tip and 1 the shaft; any other index, not only 2, reads the fletching.
         */
        public int part(int index) { return index == 0 ? tip : index == 1 ? shaft : fletching; }
        /**
         * Replaces one part; an index outside 0..2 returns an unchanged copy.
         */
        public Colors with(int index, int color) {
            return new Colors(index == 0 ? color : tip, index == 1 ? color : shaft, index == 2 ? color : fletching);
        }
    }

    public record Visual(Identifier texture, Optional<Identifier> itemModel, float scale, Colors colors) {
        /**
         * Leaves all parts undyed.
         */
        public Visual(Identifier texture, Optional<Identifier> itemModel, float scale) { this(texture, itemModel, scale, Colors.DEFAULT); }
        /**
         * Has no item model, so the dye recipe refuses arrows that use this visual.
         */
        public static final Visual DEFAULT = new Visual(
                Identifier.parse("minecraft:textures/entity/projectiles/arrow.png"), Optional.empty(), 1.0F);
        public static final Codec<Visual> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.optionalFieldOf("texture", DEFAULT.texture).forGetter(Visual::texture),
                Identifier.CODEC.optionalFieldOf("item_model").forGetter(Visual::itemModel),
                Codec.floatRange(0.1F, 4.0F).optionalFieldOf("scale", 1.0F).forGetter(Visual::scale),
                Colors.CODEC.optionalFieldOf("colors", Colors.DEFAULT).forGetter(Visual::colors)
        ).apply(i, Visual::new));
        public Visual withColors(Colors next) { return new Visual(texture, itemModel, scale, next); }
    }

    /**
     * Embedded for 1200 ticks by default, the same value the codec uses when embedded_ticks is
     * absent.
     */
    public static final ArrowProfile DEFAULT = new ArrowProfile(Visual.DEFAULT, List.of(), 0, true, true, 20 * 60);
    /**
     * At most 16 effects are accepted; embedded_ticks must be at least 20, while ignite_ticks may
     * be 0.
     */
    public static final Codec<ArrowProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
            Visual.CODEC.optionalFieldOf("visual", Visual.DEFAULT).forGetter(ArrowProfile::visual),
            MobEffectInstance.CODEC.sizeLimitedListOf(16).optionalFieldOf("effects", List.of())
                    .forGetter(ArrowProfile::effects),
            Codec.intRange(0, 20 * 60 * 10).optionalFieldOf("ignite_ticks", 0).forGetter(ArrowProfile::igniteTicks),
            Codec.BOOL.optionalFieldOf("consume_on_hit", true).forGetter(ArrowProfile::consumeOnHit),
            Codec.BOOL.optionalFieldOf("leave_in_player", true).forGetter(ArrowProfile::leaveInPlayer),
            Codec.intRange(20, 20 * 60 * 10).optionalFieldOf("embedded_ticks", 20 * 60)
                    .forGetter(ArrowProfile::embeddedTicks)
    ).apply(i, ArrowProfile::new));

    // Mob effect instances are mutable, so each profile keeps its own copies.
    public ArrowProfile {
        // toList also makes the stored list unmodifiable.
        effects = effects.stream().map(MobEffectInstance::new).toList();
    }

    public ArrowProfile withVisual(Visual next) {
        // Passing effects back through the canonical constructor copies them again, so the new
        // profile never shares effect instances with this one.
        return new ArrowProfile(next, effects, igniteTicks, consumeOnHit, leaveInPlayer, embeddedTicks);
    }
}

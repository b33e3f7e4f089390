package net.fenvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;

/** The genetic destabilizer block: a hard metal block that drops only with the correct tool. */
public final class GeneticDestabilizerBlock extends Block {
    /** Codec that rebuilds the block from its properties. */
    public static final MapCodec<GeneticDestabilizerBlock> CODEC = simpleCodec(GeneticDestabilizerBlock::new);

    /**
     * Creates the genetic destabilizer block.
     *
     * @param properties the block properties
     */
    public GeneticDestabilizerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // simpleCodec rebuilds the block from its properties alone, which is all the state this
        // block holds.
        return CODEC;
    }
}

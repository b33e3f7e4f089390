// Stand-in for Minecraft's BeaconBlock: the block of the beacon block entity Fenvilia reads.
package net.minecraft.world.level.block;

/** A beacon: its block entity sends the beam up. */
public class BeaconBlock extends BaseEntityBlock {
    public static final com.mojang.serialization.MapCodec<BeaconBlock> CODEC = simpleCodec(BeaconBlock::new);

    public BeaconBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected com.mojang.serialization.MapCodec<BeaconBlock> codec() {
        return CODEC;
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.BeaconBlockEntity(pos, state);
    }
}

// Stand-in for Minecraft's BarrelBlock: the block of the barrel block entity Fenvilia reads, which the player opens with use.
package net.minecraft.world.level.block;

/** A barrel: 27 slots of storage that open as a chest's menu. */
public class BarrelBlock extends BaseEntityBlock {
    public static final com.mojang.serialization.MapCodec<BarrelBlock> CODEC = simpleCodec(BarrelBlock::new);

    public BarrelBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected com.mojang.serialization.MapCodec<BarrelBlock> codec() {
        return CODEC;
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.BarrelBlockEntity(pos, state);
    }

    /** The server opens the barrel's menu for the player. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        // Unlike Minecraft, opening the barrel awards no stat and angers no piglins.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity barrel) player.openMenu(barrel);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}

// Stand-in for Minecraft's DispenserBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * A dispenser: nine slots that open as a 3x3 menu; a redstone signal reaching it (or the block
 * above it) makes it dispense one item of a random filled slot four ticks later, shooting an item
 * registered as a projectile in the way it faces and dropping any other.
 */
public class DispenserBlock extends BaseEntityBlock {
    public static final com.mojang.serialization.MapCodec<DispenserBlock> CODEC = simpleCodec(DispenserBlock::new);
    private static final java.util.Set<net.minecraft.world.item.Item> PROJECTILE_ITEMS = new java.util.HashSet<>();

    /** Makes dispensers shoot the item as a projectile. */
    public static void registerProjectileBehavior(net.minecraft.world.level.ItemLike item) {
        PROJECTILE_ITEMS.add(item.asItem());
    }

    public DispenserBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH).setValue(BlockStateProperties.TRIGGERED, false));
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends DispenserBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING, BlockStateProperties.TRIGGERED);
    }

    /** Placed facing the player. */
    @Override
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        // Only horizontal here. Minecraft also faces the dispenser up or down, by where the player
        // looks.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DispenserBlockEntity(pos, state);
    }

    /** The server opens the dispenser's menu for the player. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DispenserBlockEntity dispenser) player.openMenu(dispenser);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** A signal that starts schedules a dispense in four ticks; the trigger resets when the signal ends. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos) || level.hasNeighborSignal(pos.above());
        boolean triggered = state.getValue(BlockStateProperties.TRIGGERED);
        if (powered && !triggered) {
            level.scheduleTick(pos, this, 4);
            level.setBlock(pos, state.setValue(BlockStateProperties.TRIGGERED, true), Block.UPDATE_CLIENTS);
        } else if (!powered && triggered) {
            level.setBlock(pos, state.setValue(BlockStateProperties.TRIGGERED, false), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof DispenserBlockEntity dispenser)) return;
        int slot = dispenser.getRandomSlot(random);
        // An empty dispenser stays silent here, unlike Minecraft, which plays its failure click.
        if (slot < 0) return;
        ItemStack stack = dispenser.getItem(slot);
        Direction facing = state.getValue(BlockStateProperties.FACING);
        var at = net.minecraft.world.phys.Vec3.atCenterOf(pos).add(facing.getStepX() * 0.7, facing.getStepY() * 0.7, facing.getStepZ() * 0.7);
        if (PROJECTILE_ITEMS.contains(stack.getItem()) && stack.getItem() instanceof net.minecraft.world.item.ProjectileItem item) {
            var projectile = item.asProjectile(level, at, stack, facing);
            projectile.shoot(facing.getStepX(), facing.getStepY() + 0.1F, facing.getStepZ(), 1.1F, 6.0F);
            level.addFreshEntity(projectile);
        } else {
            // The dropped item gets no velocity, sound or smoke here, unlike Minecraft, which
            // throws it out.
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, at.x, at.y - 0.15, at.z, stack.copyWithCount(1)));
        }
        stack.shrink(1);
        dispenser.setChanged();
    }
}

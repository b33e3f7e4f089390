// Stand-in for Minecraft's BlockItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class BlockItem extends net.minecraft.world.item.Item {
    private final net.minecraft.world.level.block.Block block;

    public BlockItem(net.minecraft.world.level.block.Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public net.minecraft.world.level.block.Block getBlock() {
        return block;
    }

    /**
     * Places the item's block where the context says, if that block may be replaced, and tells the
     * block who placed it with what: a player's placement is undone when a listener of NeoForge's
     * place event cancels it, else one item is used up (none in creative).
     */
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext context) {
        net.minecraft.world.level.Level level = context.getLevel();
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(context);
        if (state == null || !level.getBlockState(pos).canBeReplaced()) return net.minecraft.world.InteractionResult.PASS;
        var snapshot = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        net.minecraft.world.level.block.state.BlockState against = level.getBlockState(pos.relative(context.getClickedFace().getOpposite()));
        // Unlike the game, this stub does not check that entities leave room for the block, plays
        // no place sound and copies no block entity data from the stack.
        if (!level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL)) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.entity.player.Player player = context.getPlayer();
        net.minecraft.world.level.block.state.BlockState placed = level.getBlockState(pos);
        if (placed.is(block)) block.setPlacedBy(level, pos, placed, player, context.getItemInHand());
        if (player != null && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(snapshot, against, player)).isCanceled()) {
            level.setBlock(pos, snapshot.getState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
            return net.minecraft.world.InteractionResult.PASS;
        }
        level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_PLACE, pos, net.minecraft.world.level.gameevent.GameEvent.Context.of(player, state));
        context.getItemInHand().consume(1, player);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Used on a block, the item places its block there or beside it. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return place(new net.minecraft.world.item.context.BlockPlaceContext(context));
    }

    /** A block's item is named as its block: "block.namespace.path". */
    @Override
    public net.minecraft.network.chat.Component getName(net.minecraft.world.item.ItemStack stack) {
        return block.getName();
    }
}

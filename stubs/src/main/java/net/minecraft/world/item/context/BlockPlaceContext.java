// Stand-in for Minecraft's BlockPlaceContext: only the members Fenvilia uses.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
    /** The level the block is placed in. */
    public net.minecraft.world.level.Level getLevel() {
        return level;
    }

    /** Where the block goes: the clicked block when it may be replaced, otherwise the one beside the clicked face. */
    public net.minecraft.core.BlockPos getClickedPos() {
        net.minecraft.core.BlockPos clicked = hitResult.getBlockPos();
        // This stub uses the plain check; Minecraft asks the state whether this placement may
        // replace it, so an item such as a slab can complete a block.
        return level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(hitResult.getDirection());
    }

    private final net.minecraft.world.level.Level level;
    private final net.minecraft.world.entity.player.Player player;
    private final net.minecraft.world.InteractionHand hand;
    private final net.minecraft.world.item.ItemStack itemStack;
    private final net.minecraft.world.phys.BlockHitResult hitResult;

    /** A placement by {@code player} (null for none) with the stack in {@code hand}, aimed at {@code hitResult}. */
    public BlockPlaceContext(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack itemStack,
            net.minecraft.world.phys.BlockHitResult hitResult) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemStack = itemStack;
        this.hitResult = hitResult;
    }

    /** A placement by the player's use of the stack on a block. */
    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    /** The placing player, or null. */
    public net.minecraft.world.entity.player.Player getPlayer() {
        return player;
    }

    /** The stack being placed. */
    public net.minecraft.world.item.ItemStack getItemInHand() {
        return itemStack;
    }

    /** The face of the clicked block. */
    public net.minecraft.core.Direction getClickedFace() {
        return hitResult.getDirection();
    }

    /** The horizontal direction the placing player faces, from its yaw; north without a player. */
    public net.minecraft.core.Direction getHorizontalDirection() {
        if (player == null) return net.minecraft.core.Direction.NORTH;
        int quarter = (int) Math.floor(player.getYRot() / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> net.minecraft.core.Direction.SOUTH;
            case 1 -> net.minecraft.core.Direction.WEST;
            case 2 -> net.minecraft.core.Direction.NORTH;
            default -> net.minecraft.core.Direction.EAST;
        };
    }
}

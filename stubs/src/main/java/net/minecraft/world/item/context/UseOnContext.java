// Stand-in for Minecraft's UseOnContext: only the members the stand-in game uses.
package net.minecraft.world.item.context;

/** A player's use of the stack in a hand on a block face. */
public class UseOnContext {
    private final net.minecraft.world.entity.player.Player player;
    private final net.minecraft.world.InteractionHand hand;
    private final net.minecraft.world.phys.BlockHitResult hitResult;

    /** {@code player} uses what {@code hand} holds on the block {@code hitResult} hits. */
    public UseOnContext(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
    }

    /** Where the use aims. */
    protected net.minecraft.world.phys.BlockHitResult getHitResult() {
        return hitResult;
    }

    public net.minecraft.world.level.Level getLevel() {
        return player.level();
    }

    public net.minecraft.world.entity.player.Player getPlayer() {
        return player;
    }

    public net.minecraft.world.InteractionHand getHand() {
        return hand;
    }

    public net.minecraft.world.item.ItemStack getItemInHand() {
        // This stub reads the hand on every call; Minecraft's context keeps the stack the hand
        // held when the context was made.
        return player.getItemInHand(hand);
    }

    /** The block used on. */
    public net.minecraft.core.BlockPos getClickedPos() {
        return hitResult.getBlockPos();
    }

    /** The face of the block used on. */
    public net.minecraft.core.Direction getClickedFace() {
        return hitResult.getDirection();
    }
}

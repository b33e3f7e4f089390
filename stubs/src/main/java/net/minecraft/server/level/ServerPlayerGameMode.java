// Stand-in for Minecraft's ServerPlayerGameMode: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    /** Uses the held item in the air; spectators and cooling-down items do nothing. */
    public net.minecraft.world.InteractionResult useItem(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        if (gameMode == net.minecraft.world.level.GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack)) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        return stack.getItem().use(level, player, hand);
    }

    /**
     * Right-clicks a block: the block handles it unless the player sneaks with something in hand.
     * Spectators do nothing.
     */
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (gameMode == net.minecraft.world.level.GameType.SPECTATOR) return net.minecraft.world.InteractionResult.PASS;
        boolean handsBusy = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && handsBusy)) {
            return level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    private final ServerPlayer player;
    private net.minecraft.world.level.GameType gameMode = net.minecraft.world.level.GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public net.minecraft.world.level.GameType getGameModeForPlayer() {
        return gameMode;
    }

    /** Switches the player's game mode (as /gamemode does); false when it already was that mode. */
    public boolean changeGameModeForPlayer(net.minecraft.world.level.GameType gameMode) {
        if (this.gameMode == gameMode) return false;
        this.gameMode = gameMode;
        return true;
    }
}

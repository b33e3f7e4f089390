// Stand-in for Minecraft's ServerPlayerGameMode: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    /** Ticks since the player joined, counted by {@link #tick()}. */
    private int gameTicks;
    /** Whether the player is mining the block at {@link #destroyPos}, begun at {@link #destroyProgressStart}. */
    private boolean isDestroyingBlock;
    private net.minecraft.core.BlockPos destroyPos = net.minecraft.core.BlockPos.ZERO;
    private int destroyProgressStart;
    private int lastSentState = -1;

    /** One tick of the player's block mining: progress goes on while the block is there. */
    public void tick() {
        gameTicks++;
        if (!isDestroyingBlock) return;
        net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(destroyPos);
        if (state.isAir()) {
            isDestroyingBlock = false;
            return;
        }
        incrementDestroyProgress(state, destroyPos, destroyProgressStart);
    }

    /** The mining progress on the block since {@code startTick}, remembered as a 0 to 9 crack stage. */
    private float incrementDestroyProgress(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos, int startTick) {
        float progress = state.getDestroyProgress(player, player.level(), pos) * (gameTicks - startTick + 1);
        int stage = (int) (progress * 10.0F);
        // The stage is only remembered in this stub; Minecraft also passes it to the level as the
        // block's crack animation for other players.
        if (stage != lastSentState) lastSentState = stage;
        return progress;
    }

    /**
     * The client's mining of a block, within reach and below the world's top: the start (after
     * NeoForge's {@code LeftClickBlock}, which may cancel it) breaks the block at once for creative
     * players and where one tick of mining does it, else mining begins; the stop breaks the block
     * once the mining since the start has done 70% of it; the abort lets go.
     */
    public void handleBlockBreakAction(net.minecraft.core.BlockPos pos, net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action action, int maxY) {
        ServerLevel level = player.level();
        // Refusals here send nothing back; Minecraft answers a block above the height limit by
        // sending the block's real state to the client.
        if (!player.isWithinBlockInteractionRange(pos, 1.0) || pos.getY() > maxY) return;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        switch (action) {
            case START_DESTROY_BLOCK -> {
                if (!level.mayInteract(player, pos) || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                        new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(player, net.minecraft.world.InteractionHand.MAIN_HAND)).isCanceled()) return;
                if (gameMode == net.minecraft.world.level.GameType.CREATIVE) {
                    destroyBlock(pos);
                    return;
                }
                if (player.blockActionRestricted(level, pos, gameMode)) return;
                destroyProgressStart = gameTicks;
                if (!state.isAir() && state.getDestroyProgress(player, level, pos) >= 1.0F) {
                    destroyBlock(pos);
                    return;
                }
                isDestroyingBlock = true;
                destroyPos = pos.immutable();
            }
            case STOP_DESTROY_BLOCK -> {
                if (!isDestroyingBlock || !pos.equals(destroyPos)) return;
                isDestroyingBlock = false;
                if (!state.isAir() && state.getDestroyProgress(player, level, pos) * (gameTicks - destroyProgressStart + 1) >= 0.7F) destroyBlock(pos);
            }
            case ABORT_DESTROY_BLOCK -> isDestroyingBlock = false;
        }
    }

    /**
     * Breaks the block for the player: refused for air, where the game mode forbids it and when a
     * listener of NeoForge's break event cancels it; drops come only outside creative and where
     * NeoForge's harvest check allows them, and the tool wears by one.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.Level level = player.level();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.blockActionRestricted(level, pos, gameMode)) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.block.BreakBlockEvent(level, pos, state, player)).isCanceled()) return false;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        net.minecraft.world.item.ItemStack tool = player.getMainHandItem();
        boolean harvest = net.neoforged.neoforge.event.EventHooks.doPlayerHarvestCheck(player, state, level, pos);
        boolean removed = level.removeBlock(pos, false);
        if (removed) {
            level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY, pos, net.minecraft.world.level.gameevent.GameEvent.Context.of(player, state));
            player.awardStat(net.minecraft.stats.Stats.BLOCK_MINED.get(state.getBlock()), 1);
        }
        if (removed && gameMode != net.minecraft.world.level.GameType.CREATIVE) {
            net.minecraft.world.item.ItemStack used = tool.copy();
            // Any held item wears by one here; in Minecraft the item's own mining damage applies,
            // which is none for items that are not tools.
            tool.hurtAndBreak(1, player, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
            if (harvest) net.minecraft.world.level.block.Block.dropResources(state, level, pos, blockEntity, player, used);
        }
        isDestroyingBlock = false;
        return removed;
    }
    /**
     * Uses the held item in the air; spectators and cooling-down items do nothing. NeoForge's
     * {@code RightClickItem} goes first: cancelled, its cancellation result stands.
     */
    public net.minecraft.world.InteractionResult useItem(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        if (gameMode == net.minecraft.world.level.GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack)) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        return stack.getItem().use(level, player, hand);
    }

    /**
     * Right-clicks a block: NeoForge's {@code RightClickBlock} goes first (cancelled, nothing
     * happens); then the block handles an empty-hand use of the main hand unless the player sneaks
     * with something in hand; if it does not act, the held item is used on the block. Spectators do nothing.
     */
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, hand)).isCanceled()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        if (gameMode == net.minecraft.world.level.GameType.SPECTATOR) return net.minecraft.world.InteractionResult.PASS;
        boolean handsBusy = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND && !(player.isShiftKeyDown() && handsBusy)) {
            net.minecraft.world.InteractionResult result = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
            if (result.consumesAction()) return result;
        }
        if (!stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack)) {
            return stack.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    protected final ServerPlayer player;
    private net.minecraft.world.level.GameType gameMode = net.minecraft.world.level.GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public net.minecraft.world.level.GameType getGameModeForPlayer() {
        return gameMode;
    }

    /** Puts the player in the game mode; false when it is in it already. */
    public boolean changeGameModeForPlayer(net.minecraft.world.level.GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        // Only instabuild is set in this stub; Minecraft's game mode change also updates flying,
        // invulnerability and building abilities.
        player.getAbilities().instabuild = mode == net.minecraft.world.level.GameType.CREATIVE;
        return true;
    }

}

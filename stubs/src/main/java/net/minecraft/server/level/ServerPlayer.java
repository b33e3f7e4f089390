// Stand-in for Minecraft's ServerPlayer: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /**
     * A player tick also moves the player's block mining on, sends the open menu's contents to the
     * client, and closes a menu the player may no longer use.
     */
    @Override
    public void tick() {
        super.tick();
        gameMode.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }

    /**
     * The player's own move, its motion of a tick (falling, jumping, flying, pushed). In
     * single-player it is the client's move: the client sends the server where the move takes the
     * player, and the server takes it as it takes each move packet ({@code handleMovePlayer}). A
     * dedicated server has no client and moves its player itself.
     */
    @Override
    public void move(net.minecraft.world.entity.MoverType type, net.minecraft.world.phys.Vec3 movement) {
        if (type != net.minecraft.world.entity.MoverType.SELF || !launcher.game.Payloads.hasClient(this)) {
            super.move(type, movement);
            return;
        }
        net.minecraft.world.phys.Vec3 to = position().add(movement);
        connection.handleMovePlayer(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.PosRot(to.x, to.y, to.z,
                getYRot(), getXRot(), onGround(), false));
    }

    /** Closes the open menu, and tells the client to close its screen. */
    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) connection.closeScreen(containerMenu.containerId);
        super.closeContainer();
    }

    /** Moves the player; the client is told through the connection. */
    @Override
    public void teleportTo(double x, double y, double z) {
        connection.teleport(x, y, z, getYRot(), getXRot());
    }

    /** Moves the player, to another level if {@code target} is one (then NeoForge's changed-dimension event is posted). */
    @Override
    public boolean teleportTo(ServerLevel target, double x, double y, double z,
            java.util.Set<net.minecraft.world.entity.Relative> relatives, float yaw, float pitch, boolean setCamera) {
        ServerLevel from = level();
        if (!super.teleportTo(target, x, y, z, relatives, yaw, pitch, setCamera)) return false;
        if (from != target) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
        return true;
    }

    /** Moves the player as the transition says; the player, or null when it could not be moved. */
    @Override
    public ServerPlayer teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        return (ServerPlayer) super.teleport(transition);
    }
    /**
     * Takes over from {@code that}, the player this one replaces: everything on leaving the End
     * ({@code keepEverything}: inventory, experience), after a death only the attachments whose type
     * copies on death (NeoForge's part) and Palladium's superpowers; then NeoForge's clone event.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        // The keepInventory rule is never read here, while Minecraft also keeps inventory and
        // experience after a death when it is on.
        if (keepEverything) {
            for (int slot = 0; slot < getInventory().getContainerSize(); slot++) getInventory().setItem(slot, that.getInventory().getItem(slot));
            experienceLevel = that.experienceLevel;
            experienceProgress = that.experienceProgress;
            totalExperience = that.totalExperience;
        }
        that.copyAttachmentsTo(this, !keepEverything, registryAccess());
        var superpowers = net.threetag.palladium.entity.data.PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get();
        net.threetag.palladium.entity.data.PalladiumEntityData.get(this, superpowers)
                .restoreFrom(net.threetag.palladium.entity.data.PalladiumEntityData.get(that, superpowers));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(this, that, !keepEverything));
    }

    /** For stand-in subclasses built without a server. */
    protected ServerPlayer() {
    }

    /** A player of the server, in the level, with the profile's id and name. */
    public ServerPlayer(net.minecraft.server.MinecraftServer server, ServerLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }
    private final net.minecraft.stats.ServerRecipeBook recipeBook = new net.minecraft.stats.ServerRecipeBook();

    public net.minecraft.stats.ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    /** Unlocks the recipes; returns how many were new. */
    public int awardRecipes(java.util.Collection<? extends net.minecraft.world.item.crafting.RecipeHolder<?>> recipes) {
        int added = 0;
        for (net.minecraft.world.item.crafting.RecipeHolder<?> holder : recipes) {
            if (!recipeBook.contains(holder.id())) {
                recipeBook.add(holder.id());
                added++;
            }
        }
        return added;
    }

    /** Triggers the recipe-crafted advancement criterion; no advancements are kept here. */
    public void triggerRecipeCrafted(net.minecraft.world.item.crafting.RecipeHolder<?> recipe, java.util.List<net.minecraft.world.item.ItemStack> items) {
    }
    /** Sends the player's abilities to its client; there is no client, so nothing is sent. */
    public void onUpdateAbilities() {
    }

    /** The movement the client last reported, as the server knows it. */
    public net.minecraft.world.phys.Vec3 getKnownMovement() {
        // Here the current motion, while Minecraft returns the movement it last knew from the
        // client.
        return this.getDeltaMovement();
    }
    /** The player's game mode on the server. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    /** The player's game connection. */
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    private net.minecraft.world.entity.player.Input lastClientInput = net.minecraft.world.entity.player.Input.EMPTY;

    private net.minecraft.world.phys.Vec3 lastClientMoveIntent = net.minecraft.world.phys.Vec3.ZERO;

    private net.minecraft.server.level.ChunkTrackingView chunkTrackingView = net.minecraft.server.level.ChunkTrackingView.EMPTY;

    /** The movement keys the client last reported; none while no client has reported any. */
    public net.minecraft.world.entity.player.Input getLastClientInput() {
        return lastClientInput;
    }

    /** The client reported the keys it holds. */
    public void setLastClientInput(net.minecraft.world.entity.player.Input input) {
        this.lastClientInput = input;
    }

    /** The movement direction the client last reported. */
    public net.minecraft.world.phys.Vec3 getLastClientMoveIntent() {
        return lastClientMoveIntent;
    }

    /** The chunks the client is sent. */
    public net.minecraft.server.level.ChunkTrackingView getChunkTrackingView() {
        // Always EMPTY here, since nothing sets it, while Minecraft's follows the chunks around
        // the player.
        return chunkTrackingView;
    }

    /** Shows a message above the hotbar: it goes to the client over the connection. */
    @Override
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) {
        connection.sendMessage(message);
    }

    /** A chat message to this player: it goes to the client over the connection. */
    @Override
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        connection.sendMessage(message);
    }

    /** A server player is always in a server level. */
    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    private int containerCounter;

    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return openMenu(provider, buffer -> { });
    }

    /**
     * Closes any open menu, then opens the provider's menu under the next container id (1 to 100)
     * and writes the extra data and the provider's client data, in that order, for the client,
     * which gets them over the connection with the menu's type and title.
     */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
            java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // Nothing is sent here, while Minecraft tells a spectator the menu can't be opened.
        if (menu == null) return java.util.OptionalInt.empty();
        io.netty.buffer.ByteBuf bytes = io.netty.buffer.Unpooled.buffer();
        net.minecraft.network.RegistryFriendlyByteBuf buffer = new net.minecraft.network.RegistryFriendlyByteBuf(bytes, registryAccess());
        extraDataWriter.accept(buffer);
        provider.writeClientSideData(menu, buffer);
            containerMenu = menu;
        connection.openScreen(containerCounter, menu.getType(), provider.getDisplayName(), io.netty.buffer.ByteBufUtil.getBytes(bytes));
        // No container-open event is posted here, unlike NeoForge, which posts
        // PlayerContainerEvent.Open.
        menu.setSynchronizer(connection::sendContainerContent);
        menu.sendAllDataToRemote();
        return java.util.OptionalInt.of(containerCounter);
    }
}

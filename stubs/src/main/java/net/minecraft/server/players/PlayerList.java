// Stand-in for Minecraft's PlayerList: only the members Fenvilia uses.
package net.minecraft.server.players;

/** The players logged in to a server. */
public class PlayerList {
    /**
     * Replaces a player (after death, or on leaving the End when {@code keepAllPlayerData}) by a new
     * player object with the same profile, entity id and connection, at the world's spawn (the stand-in keeps no
     * respawn points): the overworld's origin, standing on its ground at y 64. The old object is
     * removed for {@code reason}; the new one takes over what it keeps and the old one's tags, joins
     * the level and NeoForge's respawn event is posted.
     */
    public net.minecraft.server.level.ServerPlayer respawn(net.minecraft.server.level.ServerPlayer player, boolean keepAllPlayerData,
            net.minecraft.world.entity.Entity.RemovalReason reason) {
        players.remove(player);
        player.remove(reason);
        net.minecraft.server.level.ServerLevel level = player.level().getServer().overworld();
        net.minecraft.server.level.ServerPlayer fresh = new net.minecraft.server.level.ServerPlayer(level.getServer(), level, player.getGameProfile());
        fresh.setId(player.getId());
        fresh.connection = player.connection;
        fresh.connection.player = fresh;
        fresh.restoreFrom(player, keepAllPlayerData);
        player.entityTags().forEach(fresh::addTag);
        fresh.setPos(0.5, 64.0, 0.5);
        fresh.setOnGround(true);
        level.addFreshEntity(fresh);
        players.add(fresh);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    private final java.util.List<net.minecraft.server.level.ServerPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Adds a player that logged in: the server's data is sent to it (NeoForge's sync event) and it is put into its level. */
    public void placeNewPlayer(net.minecraft.server.level.ServerPlayer player) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, player));
        if (!players.contains(player)) players.add(player);
        player.level().addFreshEntity(player);
    }

    /** Sends the server's reloaded data to every player (NeoForge's sync event for all), as after {@code /reload}. */
    public void reloadResources() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, null));
    }

    /** Removes a player that logged out: NeoForge's logged-out event, then the player leaves its level. */
    public void remove(net.minecraft.server.level.ServerPlayer player) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /**
     * Gives a copy, unlike the game, whose list is its own live one; changes to the copy are not
     * seen here.
     */
    public java.util.List<net.minecraft.server.level.ServerPlayer> getPlayers() {
        return java.util.List.copyOf(players);
    }

    public net.minecraft.server.level.ServerPlayer getPlayer(java.util.UUID id) {
        for (net.minecraft.server.level.ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** The player of that name, ignoring case, or null. */
    public net.minecraft.server.level.ServerPlayer getPlayerByName(String name) {
        for (net.minecraft.server.level.ServerPlayer player : players) if (player.getName().getString().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** Sends a packet to every player; there is no network here. */
    public void broadcastAll(net.minecraft.network.protocol.Packet<?> packet) {
    }
}

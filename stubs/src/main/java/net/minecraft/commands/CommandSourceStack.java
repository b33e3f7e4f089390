// Stand-in for Minecraft's CommandSourceStack: only the members Fenvilia uses.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: the server, level, entity, position, operator level and where output goes. */
public class CommandSourceStack {
    /** The same source in another level. */
    public CommandSourceStack withLevel(ServerLevel level) {
        // Keeps the position as it is; Minecraft scales it between the two dimensions' coordinate
        // scales.
        return new CommandSourceStack(server, level, entity, position, permissions, output, silent);
    }

    /** The same source at another position. */
    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(server, level, entity, position, permissions, output, silent);
    }
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final PermissionSet permissions;
    private final Consumer<Component> output;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position,
                              PermissionSet permissions, Consumer<Component> output, boolean silent) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.permissions = permissions;
        this.output = output;
        this.silent = silent;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public PermissionSet permissions() { return permissions; }

    /** The entity running the command; fails for a source without one. */
    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw new CommandSyntaxException(Component.literal("An entity is required to run this command here"));
    }

    /** The player running the command; fails for any other source. */
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException(Component.literal("A player is required to run this command here"));
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here; Minecraft also relays the message to operators when it
        // is true.
        if (!silent) output.accept(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) output.accept(message);
    }

    /** The same source with its operator level capped at (or raised to) the given set. */
    public CommandSourceStack withMaximumPermission(PermissionSet max) {
        PermissionSet set = max.level() > permissions.level() ? max : permissions;
        return new CommandSourceStack(server, level, entity, position, set, output, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, entity, position, permissions, output, true);
    }
}

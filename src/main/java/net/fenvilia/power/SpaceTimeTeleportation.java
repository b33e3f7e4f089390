/*
 * Server-side space-time powers: a command tree for self, group and remote teleports, an aim entry
 * point for ability use, and a queue of delayed remote area transfers that wait for chunks to
 * load. Every action first passes usable, which checks the power's unlocked dummy abilities. A
 * remote transfer either runs at once when its chunk lease is ready or is parked in PENDING. The
 * server tick listener then drives each parked request to completion, timeout or cancellation, and
 * logout and server stop cancel too. Every cancel closes the request's lease.
 */
package net.fenvilia.power;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.movement.TeleportAbility;
import net.fenvilia.power.ability.utility.SpatialManipulationAbility;
import net.fenvilia.power.spacetime.ChunkRetention;
import net.fenvilia.power.spacetime.StoredBlocks;
import net.fenvilia.power.spacetime.TemporalFields;
import net.fenvilia.power.spacetime.TemporalHistory;
import net.fenvilia.power.spacetime.WorldChanges;
import net.threetag.palladium.power.PowerUtil;

/** Registration, commands and pending distant-transfer lifecycle. */
public final class SpaceTimeTeleportation {
    public static final Identifier POWER = Identifier.parse("fenvilia:special_power/space_time_manipulation");
    private static final String PROGRESSION = "fenvilia:space_time_manipulation/progression";
    private static final String STM_TOGGLE = "fenvilia:space_time_manipulation/toggle";
    private static final String STAMINA = "fenvilia:stamina";
    private SpaceTimeTeleportation() {}

    public static void register(IEventBus bus) {
        ChunkRetention.register(bus);
        TemporalHistory.register(bus);
        WorldTimeRates.register();
        TemporalFields.register(bus);
        WorldChanges.register();
        StoredBlocks.register(bus);
        SpatialManipulationAbility.register();
        // "teleport <pos>" and "teleport self <pos>" both run self without group, "teleport group
        // <pos>" runs it with group, and "from <a> to <b>" runs remote.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("spaceTimeManipulation")
                .then(Commands.literal("teleport")
                        .then(Commands.argument("destination", Vec3Argument.vec3())
                                .executes(c -> self(c.getSource(), Vec3Argument.getVec3(c, "destination"), false)))
                        .then(Commands.literal("self")
                                .then(Commands.argument("destination", Vec3Argument.vec3())
                                        .executes(c -> self(c.getSource(), Vec3Argument.getVec3(c, "destination"), false))))
                        .then(Commands.literal("group")
                                .then(Commands.argument("destination", Vec3Argument.vec3())
                                        .executes(c -> self(c.getSource(), Vec3Argument.getVec3(c, "destination"), true)))))
                .then(Commands.literal("from")
                        .then(Commands.argument("source", Vec3Argument.vec3())
                                .then(Commands.literal("to")
                                        .then(Commands.argument("destination", Vec3Argument.vec3())
                                                .executes(c -> remote(c.getSource(), Vec3Argument.getVec3(c, "source"), Vec3Argument.getVec3(c, "destination")))))))));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // Iterates over a copy because cancel removes entries from PENDING during the loop,
            // and skips entries from another server instance. A request is dropped when its owner
            // is gone, removed, in another level, has lost the remote skill or has negative
            // stamina. Otherwise it times out after its expiry with a message. Otherwise, once the
            // lease reports ready, the transfer runs and the finally block removes the entry and
            // closes the lease even if the transfer throws.
            for (var entry : List.copyOf(PENDING.entrySet())) {
                var request = entry.getValue();
                if (request.level.getServer() != event.getServer()) continue;
                var user = request.owner.get();
                if (user == null || user.isRemoved() || user.level() != request.level
                        || !usable(user, "remote_teleport") || !enough(user, 25)) cancel(entry.getKey());
                else if (System.nanoTime() > request.expires) {
                    user.sendSystemMessage(Component.translatable("commands.fenvilia.space_time_manipulation.timeout"));
                    cancel(entry.getKey());
                } else if (request.lease.ready()) try {
                    transferArea(user, request.source, request.destination);
                } finally {
                    cancel(entry.getKey());
                }
            }
        });
        // Logging out drops the player's pending request, if any, and releases its chunk lease.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> cancel(event.getEntity().getUUID()));
        // Stopping a server cancels only the requests made in that server's levels.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            for (var entry : List.copyOf(PENDING.entrySet())) if (entry.getValue().level.getServer() == event.getServer()) cancel(entry.getKey());
        });
    }

    /**
     * A skill is usable only in a server level, by a living user without the genetic destabilizer
     * effect whose toggle attachment reads 0. The space-time power must also hold an unlocked
     * ability named skill plus "_dummy", e.g. "remote_teleport_dummy".
     */
    private static boolean usable(LivingEntity user, String skill) {
        if (!(user.level() instanceof ServerLevel) || !user.isAlive()
                || user.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                || PlayerAttachments.<Integer>get(user, STM_TOGGLE) != 0) return false;
        var power = PowerUtil.getPowerHandler(user).getPowerInstance(POWER);
        return power != null && power.getAbilities().get(skill + "_dummy") != null
                && power.getAbilities().get(skill + "_dummy").isUnlocked();
    }

    /**
     * Non-players always pass. A player passes while stored stamina is not negative, so a player
     * at 0 can still act, and charge may then push stamina below zero.
     */
    private static boolean enough(LivingEntity user, int cost) {
        return !(user instanceof Player) || PlayerAttachments.<Integer>get(user, STAMINA) >= 0;
    }

    /**
     * Only players pay, and the cost is also credited to the space-time progression counter.
     */
    private static void charge(LivingEntity user, int cost) {
        if (user instanceof Player) StaminaAccounting.spend(user, cost, PROGRESSION);
    }

    public static boolean aim(LivingEntity user) { return aim(user, false); }
    /**
     * Fires the first tick of "teleport_use" or "teleport_wall", with "_group" appended when the
     * user crouches and may group-teleport. The power lookup relies on usable having confirmed the
     * power exists. Success is judged only by whether the position changed, so a teleport onto the
     * same spot reports false.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean aim(LivingEntity user, boolean wall) {
        if (!usable(user, "teleport") || wall && !usable(user, "wall_teleport")) return false;
        var group = user.isCrouching() && usable(user, "group_teleportation") ? "_group" : "";
        var ability = PowerUtil.getPowerHandler(user).getPowerInstance(POWER).getAbilities()
                .get((wall ? "teleport_wall" : "teleport_use") + group);
        var before = user.position();
        if (ability != null && ability.getAbility() instanceof TeleportAbility teleport) teleport.firstTick(user, ability);
        return !user.position().equals(before);
    }

    /**
     * Returns the player only when the source is a server player in the command's level who can
     * teleport. Otherwise it returns null, which callers report as unavailable.
     */
    private static ServerPlayer commandPlayer(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer user && source.getLevel() == user.level()
                && usable(user, "teleport") ? user : null;
    }

    /**
     * Runs "teleport_command" or "teleport_command_group" and returns 1 on SUCCESS, else 0 with a
     * failure message.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int self(CommandSourceStack source, Vec3 destination, boolean group) {
        var user = commandPlayer(source);
        if (user == null || group && !usable(user, "group_teleportation")) {
            source.sendFailure(Component.translatable("commands.fenvilia.teleport.unavailable"));
            return 0;
        }
        var ability = PowerUtil.getPowerHandler(user).getPowerInstance(POWER).getAbilities()
                .get("teleport_command" + (group ? "_group" : ""));
        if (ability == null || !(ability.getAbility() instanceof TeleportAbility teleport)) {
            source.sendFailure(Component.translatable("commands.fenvilia.teleport.cancelled"));
            return 0;
        }
        var result = teleport.teleportResult(user, user.level(), destination);
        if (result != TeleportAbility.Result.SUCCESS) {
            // Failure messages use the lowercase result name as the translation key suffix, for
            // example "commands.fenvilia.teleport.blocked" for a BLOCKED result.
            source.sendFailure(Component.translatable("commands.fenvilia.teleport." + result.name().toLowerCase(Locale.ROOT)));
            return 0;
        }
        return 1;
    }

    /**
     * Accepts a point only if every axis is finite, y lies in [min, max) of the level height, and
     * its block is inside the world border.
     */
    private static boolean coordinate(ServerLevel level, Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z)
                && point.y >= level.getMinY() && point.y < level.getMaxY()
                && level.getWorldBorder().isWithinBounds(BlockPos.containing(point));
    }

    /**
     * A player with a queued request is refused, so PENDING holds at most one request per player.
     * Invalid points return 0 with no message.
     */
    private static int remote(CommandSourceStack source, Vec3 origin, Vec3 destination) {
        var user = commandPlayer(source);
        if (user == null || !usable(user, "remote_teleport") || !enough(user, 25)) {
            source.sendFailure(Component.translatable("commands.fenvilia.space_time_manipulation.unavailable"));
            return 0;
        }
        if (PENDING.containsKey(user.getUUID())) {
            source.sendFailure(Component.translatable("commands.fenvilia.space_time_manipulation.loading"));
            return 0;
        }
        var level = user.level();
        if (!coordinate(level, origin) || !coordinate(level, destination)) return 0;
        // Collects every chunk touched by a 3-block margin around both points, and the arithmetic
        // shift floors negative coordinates too. For example, x = 14.5 spans blocks 11 to 17,
        // which gives chunk columns 0 and 1. Each point covers at most 2 by 2 chunks.
        var chunks = new HashSet<ChunkPos>();
        for (var point : List.of(origin, destination))
            for (int x = BlockPos.containing(point.add(-3, 0, 0)).getX() >> 4; x <= BlockPos.containing(point.add(3, 0, 0)).getX() >> 4; ++x)
                for (int z = BlockPos.containing(point.add(0, 0, -3)).getZ() >> 4; z <= BlockPos.containing(point.add(0, 0, 3)).getZ() >> 4; ++z)
                    chunks.add(new ChunkPos(x, z));
        var lease = ChunkRetention.request(level, chunks);
        // If the chunks are already loaded, the transfer runs now and the lease closes at once.
        // Otherwise the request waits up to five seconds on the System.nanoTime clock.
        if (lease.ready()) try { return transferArea(user, origin, destination); } finally { lease.close(); }
        PENDING.put(user.getUUID(), new Pending(new WeakReference<>(user), level, origin, destination, lease, System.nanoTime() + 5_000_000_000L));
        user.sendSystemMessage(Component.translatable("commands.fenvilia.space_time_manipulation.loading"));
        return 1;
    }

    /**
     * Rechecks skill and stamina because a queued transfer runs ticks after the command. It moves
     * whatever lies within radius 3 of source, matching the chunk margin, and charges 25 only if
     * something moved. It returns the moved count.
     */
    private static int transferArea(ServerPlayer user, Vec3 source, Vec3 destination) {
        if (!usable(user, "remote_teleport") || !enough(user, 25)) return 0;
        var moved = TeleportAbility.transportArea(user.level(), source, destination, 3.0);
        if (moved > 0) charge(user, 25);
        user.sendSystemMessage(Component.translatable(moved > 0
                        ? "commands.fenvilia.space_time_manipulation.transferred"
                        : "commands.fenvilia.space_time_manipulation.no_targets", moved));
        return moved;
    }

    /**
     * The owner is held weakly, so a queued request does not keep the player reachable, and the
     * tick listener cancels the request once the reference is cleared.
     */
    private record Pending(WeakReference<ServerPlayer> owner, ServerLevel level, Vec3 source,
            Vec3 destination, ChunkRetention.Lease lease, long expires) { }
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Removes the request and closes its lease. Unknown owners are ignored, so repeated cancels
     * are harmless.
     */
    private static void cancel(UUID owner) { var request = PENDING.remove(owner); if (request != null) request.lease.close(); }
}

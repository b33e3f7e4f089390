/*
 * Moves a server player into blocks that count as electrical hosts, holds them there with physics
 * and gravity off, and steps them between connected neighbours in response to movement input.
 * Per-player State lives in STATES, and HOSTS indexes which players sit in which host of each
 * level so that signal can report a full redstone output there. enter starts a trip and remembers
 * a safe exit point. tick interpolates each trip, settles the player on arrival and picks the next
 * neighbour, and exit restores the saved flags and places the player at a safe spot. transfer
 * moves energy between a settled player's reserve and the host, and save writes a safe position
 * for a player who is saved while inside.
 */
package net.fenvilia.power.electrokinesis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.fenvilia.power.AbilityLookup;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Lets a player sit inside electrical hosts and move along edges between connected hosts.
 */
public final class ElectricalTraversal {

    /**
     * host is the block the player has settled in and stays null until the first arrival;
     * destination is the block being travelled to; safe is the exit point; gravity and physics
     * keep the player's flags from before entry; started, arrives and nextStep are game times.
     */
    private static final class State {
        ServerLevel level;
        BlockPos host;
        BlockPos destination;
        Vec3 safe;
        Vec3 from;
        Vec3 to;
        boolean gravity;
        boolean physics;
        long started;
        long arrives;
        long nextStep;
    }

    /**
     * Weak keys let an entry vanish once its player object is no longer referenced anywhere else.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<BlockPos, Set<ServerPlayer>>> HOSTS = new WeakHashMap<>();

    /**
     * Moves p's index entry from old to next; either may be null. Emptied sets and emptied levels
     * are pruned, so hasHosts turns false once nobody is indexed.
     */
    private static void index(ServerPlayer p, ServerLevel level, BlockPos old, BlockPos next) {
        Map<BlockPos, Set<ServerPlayer>> hosts = HOSTS.get(level);
        if (old != null && hosts != null) {
            Set<ServerPlayer> owners = hosts.get(old);
            if (owners != null) {
                owners.remove(p);
                if (owners.isEmpty()) {
                    hosts.remove(old);
                }
            }
            if (hosts.isEmpty()) {
                HOSTS.remove(level);
            }
        }
        if (next != null) {
            HOSTS.computeIfAbsent(level, k -> new HashMap<>())
                    .computeIfAbsent(next.immutable(), k -> Collections.newSetFromMap(new WeakHashMap<>()))
                    .add(p);
        }
    }

    public static boolean inside(LivingEntity e) {
        // Players who never received the attachment report false.
        return e.hasData(ElectricalEnergy.INFRASTRUCTURE.get()) && e.getData(ElectricalEnergy.INFRASTRUCTURE);
    }

    /**
     * True only when the player has the electrical power and its electrical_traversal ability is
     * unlocked.
     */
    public static boolean learned(LivingEntity e) {
        PowerInstance power = PowerUtil.getPowerHandler(e).getPowerInstance(ElectricalEnergy.POWER);
        AbilityInstance<?> node = power == null ? null : AbilityLookup.get(power, "electrical_traversal");
        return node != null && node.isUnlocked();
    }

    public static boolean host(Level l, BlockPos pos) {
        // Rejecting unloaded or out-of-border positions first means the block state is never read
        // at such a position.
        if (!l.hasChunkAt(pos) || !l.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        BlockState state = l.getBlockState(pos);
        return ElectricalInfrastructure.conductor(state)
                || ElectricalInfrastructure.rf(state)
                || ElectricalRedstone.small(state)
                || state.isSignalSource() || ElectricalRedstone.receiver(state) || state.getBlock() instanceof ObserverBlock
                || state.getBlock() instanceof PistonBaseBlock;
    }

    /**
     * Follows the look vector for 80 blocks and returns the first host it meets, passing over the
     * current host. A solid non-host block, an unloaded or out-of-border block, or the end of the
     * ray yields null.
     */
    public static BlockPos aimed(ServerPlayer p) {
        State s = STATES.get(p);
        return BlockGetter.traverseBlocks(p.getEyePosition(),
                p.getEyePosition().add(p.getLookAngle().scale(80)), p.level(),
                (l, pos) -> {
                    if (!l.hasChunkAt(pos) || !l.getWorldBorder().isWithinBounds(pos)) {
                        return new Aim(null);
                    }
                    if (s != null && pos.equals(s.host)) {
                        // A null return from the visitor continues the walk, so a player aiming
                        // from inside a host can pick the host behind it.
                        return null;
                    }
                    if (host(l, pos)) {
                        return new Aim(pos.immutable());
                    }
                    return l.getBlockState(pos).getCollisionShape(l, pos).isEmpty() ? null : new Aim(null);
                }, l -> new Aim(null)).pos();
    }

    /**
     * The wrapper lets a null position end the walk, since a bare null from the visitor would mean
     * keep going.
     */
    private record Aim(BlockPos pos) {
    }

    public static void activate(LivingEntity e) {
        if (e instanceof ServerPlayer p) {
            enter(p, aimed(p));
        }
    }

    /**
     * Returns true only when a trip has begun; it refuses while an earlier trip is still in
     * flight.
     */
    public static boolean enter(ServerPlayer p, BlockPos target) {
        if (target == null || !p.level().mayInteract(p, target) || !PureEnergy.active(p) || !learned(p) || !host(p.level(), target)) {
            return false;
        }
        State s = STATES.get(p);
        if (s != null && s.arrives > p.level().getGameTime()) {
            return false;
        }
        Vec3 from = p.getEyePosition();
        Vec3 to = target.getCenter();
        // 80 * 80 is the squared form of 80 blocks, matching the range of aimed.
        if (from.distanceToSqr(to) > 80 * 80 || !clear(p, from, to, s == null ? null : s.host, target)) {
            return false;
        }
        boolean first = s == null;
        if (first) {
            // On first entry, a safe return spot near the feet and the current noPhysics flag are
            // captured before begin overwrites that flag.
            Vec3 safe = findSafe(p, p.position());
            if (safe == null) return false;
            s = new State();
            s.level = p.level();
            s.safe = safe;
            s.physics = p.noPhysics;
        }
        if (!secureAnchor(p, s, target)) return false;
        if (first) {
            EntityFlightHandler.get(p).forceStopFlight();
            // Gravity is read after flight is stopped and before begin forces no-gravity, so exit
            // can restore it.
            s.gravity = p.isNoGravity();
            STATES.put(p, s);
        }
        begin(p, s, target, false);
        return true;
    }

    /**
     * True when every block crossed, other than source and target, has no collision shape.
     * Reaching an unloaded or out-of-border block gives false, and reaching the end of the ray
     * gives true.
     */
    private static boolean clear(ServerPlayer p, Vec3 from, Vec3 to, BlockPos source, BlockPos target) {
        return BlockGetter.traverseBlocks(from, to, p.level(),
                (l, pos) -> {
                    if (!l.hasChunkAt(pos) || !l.getWorldBorder().isWithinBounds(pos)) {
                        return false;
                    }
                    if (!pos.equals(source) && !pos.equals(target)
                            && !l.getBlockState(pos).getCollisionShape(l, pos).isEmpty()) {
                        return false;
                    }
                    return null;
                }, l -> true);
    }

    private static void begin(ServerPlayer p, State s, BlockPos target, boolean connected) {
        long now = p.level().getGameTime();
        // On first entry this stops energy transfer; for moves between hosts it stops redstone
        // effects and clears any area effect instead.
        if (!ElectricalTraversal.inside(p)) {
            EnergyTransfer.stop(p);
        } else {
            ElectricalRedstone.stop(p.level(), p.getUUID());
            if (!p.getData(ElectricalEnergy.AREA_FX).isEmpty()) p.setData(ElectricalEnergy.AREA_FX, List.of());
        }
        s.from = p.position();
        // Rest just above the floor of the host block.
        s.to = target.getBottomCenter().add(0, 0.015, 0);
        s.destination = target.immutable();
        s.started = now;
        // At 6 blocks per tick, a 20-block trip gives ceil(3.33) = 4 ticks, which stays 4 for a
        // connected step or a jump but is raised to 12 on first entry; the clamp caps every trip
        // at 16.
        int ticks = (int) Math.ceil(s.from.distanceTo(s.to) / 6.0);
        // Travel time grows with distance; first entry takes at least 12 ticks, connected steps 1, other jumps 4.
        s.arrives = now + Math.clamp(ticks, s.host == null ? 12 : connected ? 1 : 4, 16);
        p.setData(ElectricalEnergy.INFRASTRUCTURE, true);
        if (!connected) {
            ElectricalSounds.zap(p, 0.65F, 2f);
        }
        // The trip endpoints and times are stored on the player as well as in State.
        p.setData(ElectricalEnergy.TRAVEL, new ElectricalEnergy.Transit(s.from, s.to, s.started, s.arrives));
        p.noPhysics = true;
        p.setNoGravity(true);
        p.setDeltaMovement(Vec3.ZERO);
        p.refreshDimensions();
    }

    /**
     * Each tick runs the validity checks, then interpolates the trip, then settles the player and
     * updates the index on arrival, then tries at most one neighbour step from the input.
     */
    public static void tick(LivingEntity e, AbilityInstance<?> controller) {
        if (!(e instanceof ServerPlayer p)) {
            return;
        }
        State s = STATES.get(p);
        if (s == null) {
            return;
        }
        long now = p.level().getGameTime();
        // The player leaves when moved to another level, when the power is inactive or the ability
        // is not learned, or on death.
        if (s.level != p.level() || !PureEnergy.active(p) || !learned(p) || !p.isAlive()) {
            exit(p);
            return;
        }
        Input input = p.getLastClientInput();
        if (input.shift() || p.isShiftKeyDown()) {
            exit(p);
            return;
        }
        if (!host(p.level(), s.destination)) {
            exit(p);
            return;
        }
        // Leave when something has moved the player away from the host they arrived at.
        if (now >= s.arrives && s.destination.equals(s.host)) {
            // 16 is a squared distance, so the player is released once they are more than 4 blocks
            // from the resting point.
            if (p.position().distanceToSqr(s.to) > 16) {
                exit(p);
                return;
            }
        }
        p.noPhysics = true;
        p.setNoGravity(true);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        if (now < s.arrives) {
            // t runs from 0 to 1 across the trip; with started 100, arrives 104 and now 102, t is
            // 0.5 and the player is placed halfway.
            double t = (double) (now - s.started) / (s.arrives - s.started);
            Vec3 point = s.from.lerp(s.to, Math.clamp(t, 0, 1));
            // The player leaves when the interpolated point lies in an unloaded chunk.
            if (!p.level().hasChunkAt(BlockPos.containing(point))) {
                exit(p);
                return;
            }
            place(p, point);
            return;
        }
        BlockPos old = s.host;
        s.host = s.destination;
        place(p, s.to);
        // The index and the redstone refresh run only when the host has actually changed, so both
        // the old and the new host re-read their signal once.
        if (!s.host.equals(old)) {
            index(p, s.level, old, s.host);
            refresh(p.level(), old);
            refresh(p.level(), s.host);
        }
        // A connected step sets nextStep to the following tick, so at most one step starts per
        // tick.
        if (now < s.nextStep) {
            return;
        }
        // Each axis is +1, 0 or -1, and opposite keys cancel.
        double forward = (input.forward() ? 1 : 0) - (input.backward() ? 1 : 0);
        double side = (input.left() ? 1 : 0) - (input.right() ? 1 : 0);
        if (forward == 0 && side == 0 && !input.jump()) {
            return;
        }
        Vec3 look = p.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        // When the player looks almost straight up or down, the horizontal part is near zero, so a
        // fixed +Z axis is used instead.
        if (horizontal.lengthSqr() < 0.01) {
            horizontal = new Vec3(0, 0, 1);
        }
        horizontal = horizontal.normalize();
        // The look vector scaled by forward, plus the horizontal look crossed with up scaled by
        // side, plus one unit up for jump, then normalised; with jump alone this gives (0, 1, 0).
        Vec3 desired = look.scale(forward)
                .add(horizontal.cross(new Vec3(0, 1, 0)).scale(side))
                .add(0, input.jump() ? 1 : 0, 0).normalize();
        BlockPos best = null;
        // A neighbour must beat a dot product of 0.3, which is about 72.5 degrees from the desired
        // direction; on ties the first found in dy, dz, dx loop order wins.
        double score = 0.3;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy) == 0) {
                        continue;
                    }
                    BlockPos next = s.host.offset(dx, dy, dz);
                    if (!p.level().mayInteract(p, next) || !connected(p.level(), s.host, next)) {
                        continue;
                    }
                    Vec3 delta = next.getCenter().subtract(s.host.getCenter()).normalize();
                    double dot = delta.dot(desired);
                    if (dot > score) {
                        score = dot;
                        best = next;
                    }
                }
            }
        }
        // The step is taken only when an exit anchor can still be kept for the chosen neighbour.
        if (best != null && secureAnchor(p, s, best)) {
            begin(p, s, best, true);
            s.nextStep = now + 1;
        }
    }

    public static boolean connected(ServerLevel l, BlockPos a, BlockPos b) {
        if (!host(l, a) || !host(l, b)) {
            return false;
        }
        int dx = b.getX() - a.getX();
        int dy = b.getY() - a.getY();
        int dz = b.getZ() - a.getZ();
        int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
        // Face neighbours connect unless an RF block has no energy handler on the touching face; redstone
        // wire also connects one step diagonally up or down when the upper corner has no collision.
        if (distance == 1) {
            BlockState sa = l.getBlockState(a);
            BlockState sb = l.getBlockState(b);
            // face points from a toward b; for dx = 1 the check uses EAST on a and WEST on b.
            Direction face = dx > 0 ? Direction.EAST : dx < 0 ? Direction.WEST
                    : dy > 0 ? Direction.UP : dy < 0 ? Direction.DOWN
                    : dz > 0 ? Direction.SOUTH : Direction.NORTH;
            return (!ElectricalInfrastructure.rf(sa) || ElectricalInfrastructure.handler(l, a, face) != null)
                    && (!ElectricalInfrastructure.rf(sb)
                    || ElectricalInfrastructure.handler(l, b, face.getOpposite()) != null);
        }
        // For a step up the corner checked is the block above a, and for a step down it is the
        // block above b.
        if (Math.abs(dy) == 1 && Math.abs(dx) + Math.abs(dz) == 1
                && l.getBlockState(a).getBlock() instanceof RedStoneWireBlock
                && l.getBlockState(b).getBlock() instanceof RedStoneWireBlock
                && l.getBlockState(dy > 0 ? a.above() : b.above()).getCollisionShape(l, dy > 0 ? a.above() : b.above()).isEmpty()) {
            return true;
        }
        // Every other offset fails, so of the 26 neighbours that tick scans, only face neighbours
        // and wire slopes can connect.
        return false;
    }

    private static void place(ServerPlayer p, Vec3 point) {
        // 0.0025 is 0.05 blocks squared; drift smaller than that is not corrected, which avoids
        // sending a teleport every tick.
        if (p.position().distanceToSqr(point) > 0.0025) {
            // Position and velocity are set absolutely, while the zero rotation is applied as
            // relative, leaving the view unchanged.
            p.connection.teleport(new PositionMoveRotation(point, Vec3.ZERO, 0, 0), Relative.ROTATION);
        }
    }

    public static BlockPos current(ServerPlayer p) {
        State s = STATES.get(p);
        // Null while a trip is in flight or when the player is not inside.
        return s == null || s.arrives > p.level().getGameTime() ? null : s.host;
    }

    /**
     * A negative mode pulls energy from the current host into the reserve, otherwise the reserve feeds it;
     * hosts without an energy handler are served through redstone. Returns false when not settled in a host.
     */
    public static boolean transfer(ServerPlayer p, int mode, int rate, int redstoneCost) {
        BlockPos pos = current(p);
        if (pos == null) {
            return false;
        }
        ServerLevel l = p.level();
        if (!host(l, pos)) {
            return false;
        }
        ElectricalEnergy.Reserve bank = ElectricalEnergy.handler(p);
        // The unsided handler is tried first, then each face in Direction order, taking the first
        // one found.
        EnergyHandler other = ElectricalInfrastructure.handler(l, pos, null);
        if (other == null) {
            for (Direction d : Direction.values()) {
                other = ElectricalInfrastructure.handler(l, pos, d);
                if (other != null) {
                    break;
                }
            }
        }
        int moved = 0;
        if (other != null) {
            // A negative mode moves energy from the host to the reserve, and any other mode from
            // the reserve to the host, up to rate.
            moved = EnergyTransfer.move(mode < 0 ? other : bank, mode < 0 ? bank : other, rate);
        } else if (mode < 0) {
            // The amount is capped by the host's redstone source rate at the player's intensity.
            int amount = Math.min(rate, ElectricalRedstone.sourceRate(l, pos, p.getData(ElectricalEnergy.INTENSITY)));
            try (Transaction tx = Transaction.openRoot()) {
                moved = bank.insert(amount, tx);
                tx.commit();
            }
            if (moved > 0) {
                ElectricalRedstone.absorbed(l, pos, p.getData(ElectricalEnergy.INTENSITY));
            }
        } else if (redstoneCost > 0 && ElectricalEnergy.stored(p) >= redstoneCost
                && ElectricalRedstone.deliver(l, pos, p) && ElectricalEnergy.spend(p, redstoneCost)) {
            moved = redstoneCost;
        }
        // A successful move shows an area effect for 8 ticks; otherwise the effect is cleared.
        p.setData(ElectricalEnergy.AREA_FX, moved > 0
                ? List.of(new ElectricalEnergy.Flow(pos.getCenter(), mode, l.getGameTime() + 8)) : List.of());
        if (p.getData(ElectricalEnergy.FLOW).mode() != 0) p.setData(ElectricalEnergy.FLOW, ElectricalEnergy.Flow.EMPTY);
        // Returns true even when nothing moved, as long as the player is settled in a host.
        return true;
    }

    /**
     * Keeps the stored exit point while it still fits and lies within viewDistance - 2 sections
     * (at least 1) of next on both horizontal axes; for a view distance of 10 that is 8 sections,
     * or 128 blocks. Otherwise it looks for a spot near next, then on the surface above it.
     */
    private static boolean secureAnchor(ServerPlayer p, State s, BlockPos next) {
        boolean retained = fits(p, s.safe);
        // Without a positioned tracking view, only the fit check applies.
        if (retained && p.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view) {
            int margin = Math.max(1, view.viewDistance() - 2);
            int dx = Math.abs(SectionPos.blockToSectionCoord(next.getX()) - SectionPos.blockToSectionCoord(s.safe.x));
            int dz = Math.abs(SectionPos.blockToSectionCoord(next.getZ()) - SectionPos.blockToSectionCoord(s.safe.z));
            retained = Math.max(dx, dz) <= margin;
        }
        if (retained) {
            return true;
        }
        Vec3 safe = findSafe(p, next.getCenter());
        if (safe == null) {
            safe = surfaceExit(p, next);
        }
        if (safe == null) {
            return false;
        }
        s.safe = safe;
        return true;
    }

    /** Finds a free spot up to four blocks above the surface of the given column. */
    private static Vec3 surfaceExit(ServerPlayer p, BlockPos pos) {
        if (!p.level().hasChunkAt(pos)) return null;
        int top = p.level().getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        Vec3 surface = new Vec3(pos.getX() + 0.5, top, pos.getZ() + 0.5);
        // Tries the surface height and then up to four blocks above it, lowest first.
        for (int y = 0; y <= 4; y++) if (fits(p, surface.add(0, y, 0))) return surface.add(0, y, 0);
        return null;
    }

    /**
     * Prefers a spot near the current position, then the stored exit point or a spot near it, then
     * the surface above the current column; it gives null in another level.
     */
    private static Vec3 exitPosition(ServerPlayer p, State s) {
        if (s.level != p.level()) return null;
        Vec3 safe = findSafe(p, p.position());
        if (safe == null) safe = fits(p, s.safe) ? s.safe : findSafe(p, s.safe);
        if (safe == null) safe = surfaceExit(p, p.blockPosition());
        return safe;
    }

    /**
     * Saved state carries the exit spot with zero motion, zero fall distance and the pre-entry
     * gravity flag, so the stored position is not inside the host; nothing is written if no spot
     * is found.
     */
    public static void save(ServerPlayer p, ValueOutput output) {
        State s = STATES.get(p);
        if (s == null) return;
        Vec3 safe = exitPosition(p, s);
        if (safe != null) {
            output.store("Pos", Vec3.CODEC, safe);
            output.store("Motion", Vec3.CODEC, Vec3.ZERO);
            output.putDouble("fall_distance", 0.0);
            output.putBoolean("NoGravity", s.gravity);
        }
    }

    /**
     * The box is 0.6 wide and 1.8 tall times scale, with its feet at pos; at scale 1 and (10.5,
     * 64, 10.5) it spans x 10.2 to 10.8 and y 64 to 65.8. Four corners must be loaded, the centre
     * inside the border, and the box free of collisions.
     */
    public static boolean fits(ServerPlayer p, Vec3 pos) {
        double scale = p.getScale();
        var box = new AABB(pos.x - 0.3 * scale, pos.y, pos.z - 0.3 * scale,
                pos.x + 0.3 * scale, pos.y + 1.8 * scale, pos.z + 0.3 * scale);
        return p.level().hasChunkAt(BlockPos.containing(box.minX, box.minY, box.minZ))
                && p.level().hasChunkAt(BlockPos.containing(box.maxX, box.maxY, box.maxZ))
                && p.level().getWorldBorder().isWithinBounds(BlockPos.containing(pos))
                && p.level().hasChunkAt(BlockPos.containing(box.minX, box.minY, box.maxZ))
                && p.level().hasChunkAt(BlockPos.containing(box.maxX, box.maxY, box.minZ))
                && p.level().noCollision((Entity) null, box);
    }

    /**
     * Tries the origin first, then cube shells of radius 1 to 8 around the origin block in
     * ascending y, z, x order, testing each block's bottom centre and returning the first that
     * fits.
     */
    private static Vec3 findSafe(ServerPlayer p, Vec3 origin) {
        if (fits(p, origin)) {
            return origin;
        }
        for (int r = 1; r <= 8; r++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    for (int x = -r; x <= r; x++) {
                        // Keeping only cells at Chebyshev distance r visits each shell's surface;
                        // radius 1 has 26 cells.
                        if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) != r) {
                            continue;
                        }
                        Vec3 pos = BlockPos.containing(origin).offset(x, y, z).getBottomCenter();
                        if (fits(p, pos)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static void exit(LivingEntity e) {
        if (!(e instanceof ServerPlayer p)) {
            return;
        }
        // Removing the state first means signal no longer counts this player when the host is
        // refreshed below.
        State s = STATES.remove(p);
        if (s == null) {
            return;
        }
        index(p, s.level, s.host, null);
        Vec3 safe = exitPosition(p, s);
        if (safe != null) {
            place(p, safe);
        }
        refresh(s.level, s.host);
        p.setData(ElectricalEnergy.INFRASTRUCTURE, false);
        // The pure-reaction time is stamped only when the power is still active.
        if (PureEnergy.active(p)) p.setData(ElectricalEnergy.PURE_REACTION, p.level().getGameTime());
        p.setData(ElectricalEnergy.TRAVEL, ElectricalEnergy.Transit.EMPTY);
        // Gravity and noPhysics return to their values from before the first entry.
        p.setNoGravity(s.gravity);
        p.noPhysics = s.physics;
        p.setDeltaMovement(Vec3.ZERO);
        p.refreshDimensions();
        ElectricalRedstone.stop(p.level(), p.getUUID());
    }

    /** Whether any player currently occupies a host. */
    public static boolean hasHosts() {
        return !HOSTS.isEmpty();
    }

    /** Full redstone signal from a host while a settled player is inside it. */
    public static int signal(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel)) return 0;
        Map<BlockPos, Set<ServerPlayer>> hosts = HOSTS.get(level);
        if (hosts == null) return 0;
        Set<ServerPlayer> owners = hosts.get(pos);
        if (owners == null) return 0;
        for (ServerPlayer player : owners) {
            State state = STATES.get(player);
            // A player counts only while settled in this host and still standing in it; 15 is the
            // full redstone signal.
            if (state != null && state.level == level && pos.equals(state.host) && player.blockPosition().equals(pos)) {
                return 15;
            }
        }
        return 0;
    }

    private static void refresh(ServerLevel level, BlockPos pos) {
        if (pos == null || !level.hasChunkAt(pos)) {
            return;
        }
        // Notify the host itself and its neighbours so redstone consumers re-read the signal.
        level.neighborChanged(pos, Blocks.REDSTONE_BLOCK, null);
        level.updateNeighborsAt(pos, Blocks.REDSTONE_BLOCK);
        if (level.getBlockState(pos).getBlock() instanceof DoorBlock) {
            // Doors span two blocks, so both halves are notified.
            level.neighborChanged(pos.above(), Blocks.REDSTONE_BLOCK, null);
            level.neighborChanged(pos.below(), Blocks.REDSTONE_BLOCK, null);
        }
    }

    public static void releaseAll() {
        // Iterates over a copy because exit removes entries from STATES.
        for (ServerPlayer p : new ArrayList<>(STATES.keySet())) {
            exit(p);
        }
    }

    /**
     * Drops all tracking without restoring any player's flags or position.
     */
    public static void clear() {
        STATES.clear();
        HOSTS.clear();
    }

    private ElectricalTraversal() {
    }
}

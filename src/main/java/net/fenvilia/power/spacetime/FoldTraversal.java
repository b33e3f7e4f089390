package net.fenvilia.power.spacetime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.util.EntityUtil;

/**
 * Carries entities through open fold portals.
 *
 * For entity collision queries, {@link #cut} removes each nearby portal opening from
 * the block shapes, so movers can reach the plane. Server-side, a mover whose tracked
 * point crosses a portal plane is teleported to the matching point at the other end,
 * with its look direction and motion turned by the link. {@link #fit} lifts the placed
 * box by at most the mover's step height when the exit position collides.
 */
public final class FoldTraversal {

    private FoldTraversal() {}

    /**
     * Client-side supply of the synced portal list. Returns no portals unless replaced.
     */
    public static java.util.function.Function<Level, List<FoldPackets.Portal>> clientPortals = l -> List.of();

    /** The open portals of the level, from the server or from the client snapshot. */
    public static List<FoldPackets.Portal> portals(Level level) {
        if (level instanceof ServerLevel server) return Folding.portals(server);
        return clientPortals.apply(level);
    }

    /**
     * Whether either end of any open portal lies within 1.05 blocks of `box`.
     */
    public static boolean nearOpening(Level level, AABB box) {
        for (FoldPackets.Portal pair : portals(level))
            for (FoldGeometry.Plane plane : new FoldGeometry.Plane[] {pair.a(), pair.b()})
                if (plane.bounds().inflate(1.05).intersects(box))
                    return true;
        return false;
    }

    /** Cached aperture shapes, per plane. Dropped once no open portal still uses the plane. */
    private static final Map<FoldGeometry.Plane, VoxelShape> CUTS = new ConcurrentHashMap<>();

    /**
     * The shape cut out of block collision for a plane: its aligned bounds, shrunk slightly,
     * then deepened along the normal by 0.55 horizontally and 1.05 vertically.
     */
    public static VoxelShape aperture(FoldGeometry.Plane plane) {
        // Keyed on the plane itself, so equal planes share one shape; entries are pruned each
        // server tick in register().
        return CUTS.computeIfAbsent(plane, p -> {
            FoldGeometry.Plane aligned = p.aligned();
            Vec3 n = aligned.normal();
            // Deflating by 0.002 keeps a thin rim of collision around the opening. Only the normal
            // axis is deepened: a wall with normal (1,0,0) grows by 0.55 in x alone, and a floor
            // grows by 1.05 in y, which is enough for a mover's box centre to reach the plane.
            return Shapes.create(aligned.bounds().deflate(0.002)
                    .inflate(Math.abs(n.x) * 0.55, Math.abs(n.y) * 1.05, Math.abs(n.z) * 0.55));
        });
    }

    /** A plane's cut shape, and whether the plane is a wall (its normal is mostly horizontal). */
    private record Opening(VoxelShape shape, boolean wall) {}

    /**
     * Wraps a block query's shapes with the nearby portal openings subtracted. Queries
     * without an entity pass through untouched, and with no opening near the box the
     * shapes are returned as-is.
     */
    public static Iterable<VoxelShape> cut(CollisionContext context, Level level, AABB box, Iterable<VoxelShape> shapes) {
        // Only collision queries made for an entity are cut.
        if (!(context instanceof net.minecraft.world.phys.shapes.EntityCollisionContext ec)
                || ec.getEntity() == null)
            return shapes;
        List<FoldPackets.Portal> pairs = portals(level);
        if (pairs.isEmpty()) {
            return shapes;
        }

        List<Opening> openings = new ArrayList<>();
        for (FoldPackets.Portal p : pairs)
            for (FoldGeometry.Plane q : new FoldGeometry.Plane[] {p.a(), p.b()})
                if (q.bounds().inflate(1.05).intersects(box))
                    openings.add(new Opening(aperture(q), Math.abs(q.normal().y) < 0.5));
        if (openings.isEmpty()) {
            return shapes;
        }
        VoxelShape queried = Shapes.create(box);
        return () -> java.util.stream.StreamSupport.stream(shapes.spliterator(), false)
                .map(shape -> {
                    for (Opening o : openings) {
                        // Once carving empties the shape, the remaining openings cannot change it.
                        if (shape.isEmpty()) break;
                        // A wall opening never removes ground the entity stands on: a shape
                        // entirely below the entity is kept, and pieces below it are added back.
                        if (o.wall && context.isAbove(shape, BlockPos.ZERO, false)) continue;
                        VoxelShape carved = Shapes.joinUnoptimized(shape, o.shape, BooleanOp.ONLY_FIRST);
                        if (o.wall)
                            for (AABB part : shape.toAabbs()) {
                                VoxelShape sliver = Shapes.create(part);
                                if (context.isAbove(sliver, BlockPos.ZERO, false))
                                    carved = Shapes.or(carved, sliver);
                            }
                        shape = carved;
                    }
                    return shape;
                })
                // nothing that does not actually touch the query may remain
                .filter(s -> !s.isEmpty() && Shapes.joinIsNotEmpty(s, queried, BooleanOp.AND))
                .iterator();
    }

    /** Last tick an entity crossed, so it crosses at most once per tick. */
    private static final Map<Entity, Long> CROSSED = new WeakHashMap<>();

    /** Tracked point of each projectile at the start of its tick, for the post-tick crossing test. */
    private static final Map<Entity, Vec3> BEFORE = new WeakHashMap<>();

    /** The point tracked for crossings: a projectile's position, otherwise the centre of the
     *  bounding box. */
    private static Vec3 pivot(Entity entity) {
        return entity instanceof net.minecraft.world.entity.projectile.Projectile ? entity.position()
                : entity.getBoundingBox().getCenter();
    }

    /** Fraction of this tick's movement a projectile keeps after being carried through a portal
     *  at the start of its tick. */
    private static final Map<Entity, Double> PROJECTILE_STEP = new WeakHashMap<>();

    /** The movement a projectile gets to keep this tick; unchanged on the client. */
    public static Vec3 projectileMovement(Entity entity, Vec3 movement) {
        // PROJECTILE_STEP is written only on the server, so the client always moves the full
        // amount.
        if (entity.level().isClientSide()) return movement;
        return movement.scale(PROJECTILE_STEP.getOrDefault(entity, 1.0));
    }

    /**
     * Server-side check of an entity move. If the move crosses an open portal plane and
     * collision up to just past the crossing does not keep it from the plane, the entity
     * is carried through. Returns whether it was.
     */
    public static boolean move(Entity entity, Vec3 movement) {
        if (StasisControl.movementLocked(entity)) return false;
        if (!(entity.level() instanceof ServerLevel level)) return false;
        if (movement.lengthSqr() < 1.0E-12 || entity.isPassenger()) return false;
        // at most one crossing per tick
        if (CROSSED.getOrDefault(entity, -100L) == level.getGameTime()) return false;

        Vec3 start = pivot(entity);
        Vec3 end = start.add(movement);
        FoldGeometry.Link hit = null;
        double hitDistance = Double.POSITIVE_INFINITY;

        // the nearest crossing over the open portals, in both directions
        for (FoldPackets.Portal pair : Folding.portals(level)) {
            for (boolean toA : new boolean[] {false, true}) {
                FoldGeometry.Link link = pair.link(toA);
                // A start exactly on a plane is skipped, so an entity just placed at an exit, or
                // resting on a plane, is not carried straight back.
                if (Math.abs(link.from().side(start)) < 1e-6) continue; // starting on the plane
                Optional<Vec3> across = link.crossing(start, end);
                if (across.isPresent() && start.distanceToSqr(across.get()) < hitDistance) {
                    hit = link;
                    hitDistance = start.distanceToSqr(across.get());
                }
            }
        }
        if (hit == null) return false;

        // Fraction of the move at which the plane is met, e.g. a crossing 0.3 away on a 1.2 move
        // gives 0.25. hitDistance is squared, hence the root.
        double hitFraction = Math.sqrt(hitDistance) / movement.length();
        // collide only up to just past the plane
        Vec3 probeMovement = movement.scale(Math.min(1.0, hitFraction + 1e-5));
        AABB sweep = entity.getBoundingBox();
        Vec3 probe = Entity.collideBoundingBox(entity, probeMovement, sweep, level,
                level.getEntityCollisions(entity, sweep.expandTowards(probeMovement)));
        // per axis: where collision shortened the probe keep that value, otherwise the full move
        Vec3 allowed = new Vec3(
                Math.abs(probe.x - probeMovement.x) > 1e-7 ? probe.x : movement.x,
                Math.abs(probe.y - probeMovement.y) > 1e-7 ? probe.y : movement.y,
                Math.abs(probe.z - probeMovement.z) > 1e-7 ? probe.z : movement.z);
        end = start.add(allowed);
        // is the crossing still reached after collision?
        Optional<Vec3> entered = hit.crossing(start, end);

        if (entered.isEmpty()) return false;
        return cross(entity, hit, end);
    }

    /**
     * Teleports the entity to the image of `end` at the link's exit, turning its look and
     * motion with the link. Fails for an unloaded or out-of-border target, when {@link #fit}
     * finds no clear position, or when the teleport is refused.
     */
    private static boolean cross(Entity entity, FoldGeometry.Link hit, Vec3 end) {
        ServerLevel level = (ServerLevel) entity.level();
        Vec3 point = hit.point(end);
        // keep the exit point at least 0.025 off the exit plane, on the side matching the
        // side the entity approached from
        double exitDistance = hit.to().side(point);
        // An exit point closer than 0.025 to the exit plane is pushed off it so the arrival does
        // not start on the plane (which move() would skip) or on its far side. When the approach
        // side is exactly 0, the normal side is used.
        if (Math.abs(exitDistance) < 0.025) {
            double out = Math.signum(hit.from().side(pivot(entity)));
            if (out == 0.0) out = 1.0;
            point = point.add(hit.to().normal().scale(out * 0.025 - exitDistance));
        }

        // Projectiles are placed by their position; other entities drop from the box centre to their feet.
        Vec3 entry = entity instanceof net.minecraft.world.entity.projectile.Projectile ? point
                : point.add(0.0, -entity.getBbHeight() / 2.0, 0.0);
        // The box is moved rigidly, with its size unchanged, to the exit, and is checked against
        // the loaded chunk and the border before any collision search.
        AABB normalBox = entity.getBoundingBox().move(entry.subtract(entity.position()));
        if (!level.hasChunkAt(BlockPos.containing(entry)) || !level.getWorldBorder().isWithinBounds(normalBox)) {
            return false;
        }

        Vec3 where = fit(entity, level, normalBox, entry);
        if (where == null) return false;
        entry = where;
        Vec3 look = hit.direction(entity.getLookAngle());
        Vec3 motion = hit.direction(entity.getDeltaMovement());
        // Minecraft yaw: looking along +z gives 0, along -x gives 90. Pitch is positive when
        // looking down, hence the negated asin; clamping guards asin against rounding just past
        // ±1.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        float pitch = (float) -Math.toDegrees(Math.asin(Math.clamp(look.y, -1.0, 1.0)));

        // The mark is set before teleporting so that moves made during the teleport cannot cross
        // again this tick. It is removed on failure so that a later move in the same tick may
        // still try.
        CROSSED.put(entity, level.getGameTime());
        if (!entity.teleportTo(level, entry.x, entry.y, entry.z, java.util.Set.of(), yaw, pitch, true)) {
            CROSSED.remove(entity);
            return false;
        }
        // The turned motion is applied after the teleport, since the teleport may reset the
        // motion.
        DirectedMotionAbility.motion(entity, motion);
        entity.resetFallDistance();
        return true;
    }

    /**
     * Returns the placement unchanged when its box is free of collision. Otherwise tries
     * lifting it onto each blocking piece whose top lies within the mover's step height,
     * lowest first, and returns the first clear one; null when none is clear.
     */
    private static Vec3 fit(Entity entity, ServerLevel level, AABB box, Vec3 point) {
        java.util.TreeSet<Double> offsets = new java.util.TreeSet<>();
        boolean blocked = false;
        for (VoxelShape shape : level.getPreMoveCollisions(entity, box, point))
            for (AABB part : shape.toAabbs())
                if (part.intersects(box.deflate(1.0e-5))) { blocked = true;
                    // Height needed to stand on this piece. Only rises within the step height
                    // (plus tolerance) become candidates; a piece above that still counts as
                    // blocking.
                    double rise = part.maxY - box.minY;
                    double step = entity.maxUpStep() + 1.0e-5;
                    if (rise > 0.0 && rise <= step) offsets.add(rise); }
        if (!blocked) return point;

        // TreeSet order tries the smallest lift first. Each candidate adds 1e-5 so the lifted box
        // sits just above the piece's top instead of touching it.
        for (double delta : offsets) {
            AABB lifted = box.move(0.0, delta + 1.0e-5, 0.0);
            boolean clear = true;
            for (VoxelShape shape : level.getPreMoveCollisions(entity, lifted, point.add(0.0, delta + 1.0e-5, 0.0))) {
                if (Shapes.joinIsNotEmpty(shape, Shapes.create(lifted.deflate(1.0e-5)), BooleanOp.AND)) {
                    clear = false;
                    break;
                }
            }
            if (clear)
                return point.add(0.0, delta + 1.0e-5, 0.0);
        }
        return null;
    }

    /** Registers the tick listeners on the game bus. */
    public static void register() {
        // before a projectile's tick: carry it through a portal its movement crosses, and
        // remember where it started
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre e) -> {
            Entity entity = e.getEntity();
            if (entity instanceof net.minecraft.world.entity.projectile.Projectile
                    && entity.level() instanceof ServerLevel level && !Folding.portals(level).isEmpty()) {
                prepareProjectile(entity);
                BEFORE.put(entity, pivot(entity));
            }
        });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post e) -> {
            Entity entity = e.getEntity();
            // The step fraction lasts for one tick only, so it is cleared at every post-tick
            // whether or not the entity crossed.
            PROJECTILE_STEP.remove(entity);
            Vec3 before = BEFORE.remove(entity);
            if (before == null || !(entity.level() instanceof ServerLevel) || entity.isRemoved()) return;
            Vec3 after = pivot(entity);
            Vec3 step = after.subtract(before);
            // a displacement far beyond the entity's own motion is not treated as a crossing
            if (step.lengthSqr() <= 1.0E-12 || step.length() > entity.getDeltaMovement().length() + 2.0) return;
            for (FoldPackets.Portal pair : portals(entity.level())) {
                for (boolean toA : new boolean[] {false, true}) {
                    if (pair.link(toA).crossing(before, after).isPresent()
                            && CROSSED.getOrDefault(entity, -100L) != entity.level().getGameTime()) {
                        cross(entity, pair.link(toA), after);
                        return;
                    }
                }
            }
        });
        // forget cuts of planes no open pair still names, and expired crossing marks
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            java.util.HashSet<FoldGeometry.Plane> live = new java.util.HashSet<>();
            for (ServerLevel level : e.getServer().getAllLevels())
                for (FoldPackets.Portal p : Folding.portals(level)) {
                    live.add(p.a());
                    live.add(p.b());
                }
            CUTS.keySet().retainAll(live);
            // Marks older than 2 ticks no longer block anything. Removed entities are dropped
            // right away, even though the weak map would release them only after collection.
            CROSSED.keySet().removeIf(entity -> entity.isRemoved()
                    || entity.level().getGameTime() - CROSSED.get(entity) > 2L);
        });
    }

    /**
     * Finds the nearest portal crossing along an arrow's or thrown projectile's movement
     * this tick. Unless something is hit before the plane, the projectile is carried through
     * and keeps only the part of its step left after the crossing.
     */
    public static void prepareProjectile(Entity entity) {
        if (!(entity instanceof net.minecraft.world.entity.projectile.AbstractArrow)
                && !(entity instanceof net.minecraft.world.entity.projectile.ThrowableProjectile)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        // arrows that are not airborne are left alone
        if (entity instanceof net.fenvilia.power.ProjectileTimeSteps.AirborneArrow a && !a.fenvilia$airborne())
            return;
        net.minecraft.world.entity.projectile.Projectile projectile =
                (net.minecraft.world.entity.projectile.Projectile) entity;
        Vec3 position = entity.position();
        Vec3 velocity = entity.getDeltaMovement();
        Vec3 step = net.fenvilia.power.ProjectileTimeSteps.movement(entity, velocity,
                entity instanceof net.minecraft.world.entity.projectile.ThrowableProjectile);
        if (step.lengthSqr() < 1.0E-10) return;

        double bestTravel = Double.POSITIVE_INFINITY;
        Vec3 bestPoint = null;
        FoldGeometry.Link bestLink = null;
        for (FoldPackets.Portal pair : Folding.portals(level)) {
            for (boolean toA : new boolean[] {false, true}) {
                FoldGeometry.Link link = pair.link(toA);
                Optional<Vec3> crossing = link.crossing(position, position.add(step));
                if (crossing.isEmpty()) continue;
                // Squared distance. It is compared squared and rooted only where a length is
                // needed.
                double travel = crossing.get().distanceToSqr(position);
                if (travel < bestTravel) {
                    bestTravel = travel;
                    bestPoint = crossing.get();
                    bestLink = link;
                }
            }
        }
        if (bestLink == null) return;
        // a block or entity struck before the plane wins: no crossing
        net.minecraft.world.phys.HitResult cover = EntityUtil.rayTraceWithEntities(
                projectile, position, bestPoint, Math.sqrt(bestTravel),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                e -> e != projectile.getOwner() && e != projectile && e.isPickable());
        // A hit counts only if it is strictly before the plane; the 1e-5 margin lets a hit exactly
        // at the crossing point still cross.
        if (cover.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                && cover.getLocation().distanceToSqr(position) < bestTravel - 1.0E-5) return;
        // fraction of the step left after the crossing
        double afterFraction = Math.clamp(1.0 - Math.sqrt(bestTravel) / step.length(), 0.0, 1.0);
        // The target is nudged 0.001 past the crossing along the step, and the kept fraction below
        // is cut by the same 0.001, so the total travel this tick equals the original step. For
        // example, a step of 2 crossing after 0.5 keeps 0.75 - 0.0005 = 0.7495.
        Vec3 target = bestPoint.add(step.normalize().scale(0.001));
        if (cross(entity, bestLink, target))
            PROJECTILE_STEP.put(entity, Math.max(0.0, afterFraction - 0.001 / step.length()));
    }
}

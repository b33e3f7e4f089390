package net.fenvilia.weapon;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.ThrownItem;

/**
 * Plans a thrown item's ricochet path onto a target: a launch within the allowed correction of the
 * aim, then up to four block bounces whose outgoing directions the flying item is steered to, the
 * last of them onto the target. The flight itself is {@link ThrowPhysics}'s.
 */
public final class RicochetAssist {
    /** Most bounces a plan may use, whatever the profile allows. */
    public static final int MAX_BOUNCES = 4;
    /** Rings of launch directions sampled around the aim, out to the allowed angle. */
    private static final int RINGS = 4;
    /** Nearest targets considered by one search. */
    private static final int MAX_TARGETS = 8;
    /** How far (blocks) the thrower or the target may have moved before a plan is no longer
     *  usable. */
    private static final double DRIFT = 1.0;
    /** How far a planned flight may go, as a multiple of the target range, since a ricochet
     *  path is longer than the straight distance. */
    private static final double FLIGHT = 2.0;

    private RicochetAssist() {}

    /**
     * One planned bounce: the block and face the item hits, and the unit direction it leaves in.
     *
     * @param block     the block bounced off
     * @param face      the face of that block that is hit
     * @param direction the outgoing direction (unit length) after the bounce
     */
    public record Step(BlockPos block, Direction face, Vec3 direction) {
        /** Codec of one step. */
        public static final Codec<Step> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("block").forGetter(Step::block),
                Direction.CODEC.fieldOf("face").forGetter(Step::face),
                Vec3.CODEC.fieldOf("direction").forGetter(Step::direction)
        ).apply(i, Step::new));
    }

    /**
     * A planned ricochet throw.
     *
     * @param left   whether it is planned for the anatomical left hand
     * @param target the UUID of the targeted entity
     * @param launch the launch direction (unit length)
     * @param steps  the planned bounces, in order; never empty for a found plan
     * @param points the flight path from the throw origin to the point where the target is hit
     * @param aim    the point of the first bounce, where the throw is aimed
     */
    public record Plan(boolean left, UUID target, Vec3 launch, List<Step> steps, List<Vec3> points, Vec3 aim) {
        /** Codec of a plan, used for saving it on the thrown item and for the synced preview. */
        public static final Codec<Plan> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.fieldOf("left").forGetter(Plan::left),
                UUIDUtil.CODEC.fieldOf("target").forGetter(Plan::target),
                Vec3.CODEC.fieldOf("launch").forGetter(Plan::launch),
                Step.CODEC.listOf().fieldOf("steps").forGetter(Plan::steps),
                Vec3.CODEC.listOf().fieldOf("points").forGetter(Plan::points),
                Vec3.CODEC.fieldOf("aim").forGetter(Plan::aim)
        ).apply(i, Plan::new));

        /** Copies the lists, so a plan never changes after it is made. */
        public Plan {
            // List.copyOf also rejects null elements, so a plan holding a null step or point fails
            // here instead of later.
            steps = List.copyOf(steps);
            points = List.copyOf(points);
        }

        /** The targeted entity as seen from {@code viewer}'s level, or null when it is not loaded
         *  there or is not a living entity. */
        public LivingEntity entity(LivingEntity viewer) {
            return viewer.level().getEntity(target) instanceof LivingEntity living ? living : null;
        }

        /**
         * Whether {@code user} can still throw along this plan: the target is alive and no farther
         * than {@code range}, the launch is within {@code angleDeg} of the user's aim, and neither
         * the thrower nor the target has moved more than a block from where the plan was made.
         */
        public boolean usable(LivingEntity user, double angleDeg, double range) {
            // A decoded plan can still have no bounce, or a path without both a start and an end.
            if (steps.isEmpty() || points.size() < 2) return false;
            LivingEntity entity = entity(user);
            // A plan onto the thrower itself is never usable.
            if (entity == null || entity == user || !entity.isAlive()) return false;
            if (user.distanceTo(entity) > range) return false;
            // The small tolerance lets a launch sampled exactly at the allowed angle pass despite
            // rounding.
            if (degrees(user.getLookAngle(), launch) > angleDeg + 1e-6) return false;
            // Compared squared to avoid a root: with a drift of 1 block the limit is 1.0.
            if (ThrownItem.origin(user, left, launch).distanceToSqr(points.getFirst()) > DRIFT * DRIFT) return false;
            // The path's last point must lie in the target's box grown by one block on every side.
            return entity.getBoundingBox().inflate(DRIFT).contains(points.getLast());
        }

        /** The plan as a JSON string, as published in the preview attachment. */
        public String encode() {
            // An encoding failure gives the empty string, which decode turns back into null.
            return CODEC.encodeStart(JsonOps.INSTANCE, this).result().map(Object::toString).orElse("");
        }

        /** Reads a plan written by {@link #encode()}; null for an empty string or bad input. */
        public static Plan decode(String encoded) {
            if (encoded == null || encoded.isEmpty()) return null;
            try {
                // Malformed JSON makes the parser throw a runtime exception, caught below.
                return CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(encoded)).result().orElse(null);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * Turns the plain reflection of a bounce onto a planned step's direction, keeping its speed.
     * Declines, returning the same {@code reflected} instance, when the planned direction is more
     * than {@code angle} degrees from the reflection or would not leave the surface.
     *
     * @param reflected     the velocity after a plain reflection
     * @param stepDirection the planned outgoing direction
     * @param normal        the unit normal of the face bounced off
     * @param angle         the largest correction allowed, in degrees
     */
    public static Vec3 redirect(Vec3 reflected, Vec3 stepDirection, Vec3 normal, double angle) {
        // A zero-length reflection or planned direction has nothing to turn, so the reflection is
        // kept.
        if (reflected.lengthSqr() < 1e-6 || stepDirection.lengthSqr() < 1e-6) return reflected;
        Vec3 direction = stepDirection.normalize();
        // The planned direction must point out of the face by a small margin, or the item would go
        // back into the block or skim along it.
        if (direction.dot(normal) <= 1e-3) return reflected;
        if (degrees(reflected, direction) > angle + 1e-6) return reflected;
        // Speed is kept: a reflection of length 1.5 turned onto the planned direction still has
        // length 1.5.
        return direction.scale(reflected.length());
    }

    /** The angle between two vectors, in degrees. */
    static double degrees(Vec3 a, Vec3 b) {
        // A zero vector counts as 180 degrees, so it fails every angle check.
        if (a.lengthSqr() < 1e-12 || b.lengthSqr() < 1e-12) return 180;
        // Clamped because rounding can push the dot product of unit vectors just past 1, and acos
        // would then give NaN.
        return Math.toDegrees(Math.acos(Math.clamp(a.normalize().dot(b.normalize()), -1, 1)));
    }

    /** One flown segment: the prediction, the velocity at its end, and the ticks and distance it
     *  used. */
    private record Segment(ThrowPhysics.Prediction prediction, Vec3 velocity, int ticks, double flown) {}

    /**
     * An incremental search for the plan with the least total correction (launch plus bounces)
     * onto one of the nearest living entities within range. Each step of {@link #advance(int)}
     * follows one launch direction, starting with the aim itself and moving out in rings to the
     * allowed angle.
     */
    public static final class Search {
        private final LivingEntity user;
        private final ThrowPhysics.Profile profile;
        private final boolean left;
        private final double angle;
        private final double range;
        private final Level level;
        private final Vec3 eye;
        private final Vec3 look;
        private final int maxBounces;
        private final List<Entity> obstacles;
        private final List<LivingEntity> targets;
        private final Deque<Vec3> launches = new ArrayDeque<>();
        private Plan best;
        private double bestCorrection = Double.MAX_VALUE;

        /**
         * Starts a search from {@code user}'s current eye position and aim.
         *
         * @param profile the throw profile; only ricochet throws are planned
         * @param left    the anatomical hand thrown from
         * @param angle   the largest correction in degrees, at launch and at each bounce
         * @param range   the largest target distance from the thrower
         */
        public Search(LivingEntity user, ThrowPhysics.Profile profile, boolean left, double angle, double range) {
            this.user = user;
            this.profile = profile;
            this.left = left;
            // A negative angle counts as 0, so only the aim itself is tried.
            this.angle = Math.max(0, angle);
            this.range = range;
            this.level = user.level();
            this.eye = user.getEyePosition();
            this.look = user.getLookAngle().normalize();
            this.maxBounces = Math.min(MAX_BOUNCES, profile.bounces());
            // Without ricochet bounces there are no targets and no launches: done() is true at
            // once and best() stays null.
            if (!profile.mode().equals("ricochet") || maxBounces < 1) {
                this.obstacles = List.of();
                this.targets = List.of();
                return;
            }
            // Every living entity near enough to be flown past can block a path; targets are
            // the nearest within range, in loaded chunks.
            this.obstacles = List.copyOf(level.getEntities(user, user.getBoundingBox().inflate(range + 8),
                    e -> e instanceof LivingEntity && e.isAlive() && e != user));
            // Sorted nearest first, so the limit keeps the eight nearest.
            this.targets = obstacles.stream()
                    .filter(e -> user.distanceTo(e) <= range && level.hasChunkAt(e.blockPosition()))
                    .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(user)))
                    .limit(MAX_TARGETS).map(LivingEntity.class::cast).toList();
            // No target leaves the launch queue empty.
            if (targets.isEmpty()) return;
            // Perpendicular to the look and world up; looking straight up or down it is zero, so
            // the x axis is used.
            Vec3 side = look.cross(new Vec3(0, 1, 0));
            if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
            side = side.normalize();
            // Side and up span the plane across the look, which the rings are laid out in.
            Vec3 up = side.cross(look).normalize();
            launches.add(look);
            // An angle of 0 gives no rings, only the aim.
            int rings = this.angle > 0 ? RINGS : 0;
            for (int ring = 1; ring <= rings; ring++) {
                // Rings are evenly spaced out to the angle: at 20 degrees they tilt 5, 10, 15 and
                // 20 degrees.
                double tilt = Math.toRadians(this.angle * ring / rings);
                // 8, 16, 24 and 32 samples, so with the aim 81 launches in all.
                int samples = 8 * ring;
                for (int s = 0; s < samples; s++) {
                    double turn = 2 * Math.PI * s / samples;
                    Vec3 offset = side.scale(Math.cos(turn)).add(up.scale(Math.sin(turn)));
                    // Unit look and offset scaled by the cosine and sine of the tilt keep the
                    // launch exactly tilt degrees from the aim.
                    launches.add(look.scale(Math.cos(tilt)).add(offset.scale(Math.sin(tilt))).normalize());
                }
            }
        }

        /** Whether the thrower has moved, turned or changed level since the search started, so
         *  its launches no longer match the aim. */
        public boolean stale() {
            // 0.25 is half a block squared; the turn allowed is at least 2 degrees or half the
            // angle, e.g. 5 degrees for an angle of 10.
            return user.isRemoved() || !user.isAlive() || user.level() != level
                    || user.getEyePosition().distanceToSqr(eye) > 0.25
                    || degrees(user.getLookAngle(), look) > Math.max(2, angle / 2);
        }

        /** Whether every launch direction has been followed. */
        public boolean done() {
            return launches.isEmpty();
        }

        /** Follows up to {@code count} more launch directions. */
        public void advance(int count) {
            // A count of zero or less follows nothing.
            for (int i = 0; i < count && !launches.isEmpty(); i++) follow(launches.poll());
        }

        /** The plan with the least total correction found so far, or null. */
        public Plan best() {
            return best;
        }

        /**
         * Flies one launch with plain reflections; at each bounce, tries turning the reflection
         * onto each target, and keeps any path that then hits its target.
         */
        private void follow(Vec3 launch) {
            double launchCorrection = degrees(look, launch);
            // Bounce corrections only add to the launch correction, so a launch already no better
            // than the best cannot win.
            if (launchCorrection >= bestCorrection) return;
            Vec3 origin = ThrownItem.origin(user, left, launch);
            Vec3 position = origin;
            Vec3 velocity = launch.scale(profile.speed());
            List<Vec3> points = new ArrayList<>(List.of(origin));
            List<Step> steps = new ArrayList<>();
            Vec3 aim = null;
            int ticks = 0;
            double flown = 0;
            // Up to maxBounces bounces, so up to maxBounces + 1 flown segments.
            for (int bounce = 0; bounce <= maxBounces; bounce++) {
                Segment segment = fly(position, velocity, ticks, flown);
                if (segment == null) return;
                List<Vec3> path = segment.prediction().points();
                // Each segment's first point repeats the previous segment's end, so it is skipped.
                points.addAll(path.subList(1, path.size()));
                ticks += segment.ticks();
                flown += segment.flown();
                // A path that meets an entity before a bounce is not a ricochet onto it; one
                // that meets a target after plain bounces is a plan with no last correction.
                if (!segment.prediction().hits().isEmpty()) {
                    // No step yet means the entity was met before any bounce.
                    if (!steps.isEmpty()) {
                        for (LivingEntity target : targets) {
                            if (segment.prediction().hits().contains(target.getUUID()))
                                offer(new Plan(left, target.getUUID(), launch, steps, points, aim), launchCorrection);
                        }
                    }
                    // Flight ends at the first entity met, target or not.
                    return;
                }
                BlockHitResult hit = segment.prediction().blockHit();
                // No block hit means the segment ran out; after the last allowed bounce there is
                // nothing more to turn.
                if (hit == null || bounce == maxBounces) return;
                Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i());
                Vec3 reflected = ThrowPhysics.reflect(segment.velocity(), normal);
                // Starts 0.02 off the face so the next prediction does not begin inside the block.
                Vec3 from = hit.getLocation().add(normal.scale(0.02));
                // Only the first bounce sets the aim.
                if (aim == null) aim = hit.getLocation();
                for (LivingEntity target : targets) {
                    if (!target.isAlive()) continue;
                    Vec3 wanted = ThrowPhysics.aimedVelocity(from, target.getBoundingBox().getCenter(),
                            reflected.length(), profile.gravity());
                    Vec3 adjusted = redirect(reflected, wanted, normal, angle);
                    // redirect returns the same instance when it declines, so identity tells a
                    // refused turn.
                    if (adjusted == reflected) continue;
                    // Earlier steps are plain reflections and add no correction; only the launch
                    // and this bounce count.
                    double correction = launchCorrection + degrees(reflected, adjusted);
                    if (correction >= bestCorrection) continue;
                    Segment hop = fly(from, adjusted, ticks, flown);
                    // The hop must hit this target, not merely some entity.
                    if (hop == null || !hop.prediction().hits().contains(target.getUUID())) continue;
                    // Copied so the plain-reflection steps go on unchanged for later bounces.
                    List<Step> planned = new ArrayList<>(steps);
                    planned.add(new Step(hit.getBlockPos(), hit.getDirection(), adjusted.normalize()));
                    List<Vec3> route = new ArrayList<>(points);
                    List<Vec3> hopPath = hop.prediction().points();
                    route.addAll(hopPath.subList(1, hopPath.size()));
                    offer(new Plan(left, target.getUUID(), launch, planned, route, aim), correction);
                }
                // Goes on with the plain reflection so turns at later bounces are tried too.
                steps.add(new Step(hit.getBlockPos(), hit.getDirection(), reflected.normalize()));
                position = from;
                velocity = reflected;
            }
        }

        private void offer(Plan plan, double correction) {
            // Strictly less: of plans with equal correction the first found stays, and the aim is
            // followed first.
            if (correction < bestCorrection) {
                best = plan;
                bestCorrection = correction;
            }
        }

        /**
         * Flies from {@code position} until the first block or entity, within what is left of the
         * profile's lifetime and the flight budget; null when nothing is left.
         */
        private Segment fly(Vec3 position, Vec3 velocity, int ticksUsed, double flownSoFar) {
            // Ticks and distance of earlier segments count against the whole flight: with range 16
            // the budget is 32 blocks.
            int lifetime = profile.lifetime() - ticksUsed;
            double remaining = range * FLIGHT - flownSoFar;
            if (lifetime < 1 || remaining <= 0) return null;
            // No bounces in the segment profile: the prediction stops at the first block.
            ThrowPhysics.Profile single = new ThrowPhysics.Profile("ricochet", profile.speed(), profile.gravity(),
                    profile.strengthFactor(), profile.damageMultiplier(), 0, lifetime, profile.returnWindow(),
                    profile.returnTurn(), profile.baseDamage(), profile.arrowDamageBonus());
            // The zero-bounce profile makes the prediction stop at the first block.
            ThrowPhysics.Prediction prediction = ThrowPhysics.predict(user, single, position, velocity, remaining, obstacles);
            List<Vec3> points = prediction.points();
            // Replays the ticks of the prediction to know the velocity where it ended.
            Vec3 end = velocity;
            double flown = 0;
            // One step per tick between consecutive points, with water taken from the block at
            // each point.
            for (int i = 0; i + 1 < points.size(); i++) {
                end = ThrowPhysics.step(end, profile.gravity(),
                        level.getFluidState(BlockPos.containing(points.get(i))).is(FluidTags.WATER));
                flown += points.get(i).distanceTo(points.get(i + 1));
            }
            // Ticks are the point count less one, the first point being the start.
            return new Segment(prediction, end, points.size() - 1, flown);
        }
    }
}

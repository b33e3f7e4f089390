package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Shared throw kinematics and the flight prediction for thrown weapons. */
public final class ThrowPhysics {
    private ThrowPhysics() {}

    /** Data-driven throw settings; {@code mode} is one of power, piercing, rebound, ricochet
     *  or intercept. */
    public record Profile(String mode, double speed, double gravity, double strengthFactor,
                          double damageMultiplier, int bounces, int lifetime, int returnWindow,
                          double returnTurn, double baseDamage, double arrowDamageBonus) {
        public static final Codec<Profile> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("mode").forGetter(Profile::mode),
                Codec.doubleRange(0.1, 10).optionalFieldOf("speed", 2.5).forGetter(Profile::speed),
                Codec.doubleRange(0, 1).optionalFieldOf("gravity", 0.05).forGetter(Profile::gravity),
                Codec.doubleRange(0, 10).optionalFieldOf("strength_factor", 0.6).forGetter(Profile::strengthFactor),
                Codec.doubleRange(0, 10).optionalFieldOf("damage_multiplier", 1.0).forGetter(Profile::damageMultiplier),
                Codec.intRange(0, 16).optionalFieldOf("bounces", 4).forGetter(Profile::bounces),
                Codec.intRange(1, 1200).optionalFieldOf("lifetime", 200).forGetter(Profile::lifetime),
                Codec.intRange(1, 1200).optionalFieldOf("return_window", 60).forGetter(Profile::returnWindow),
                Codec.doubleRange(0, Math.PI).optionalFieldOf("return_turn", 0.12).forGetter(Profile::returnTurn),
                Codec.doubleRange(0, 10000).optionalFieldOf("base_damage", 0.0).forGetter(Profile::baseDamage),
                Codec.doubleRange(0, 10000).optionalFieldOf("arrow_damage_bonus", 0.0).forGetter(Profile::arrowDamageBonus)
        ).apply(i, Profile::new));

        /**
         * Rejects unknown modes when decoding, because predict() branches on the mode string and
         * would otherwise treat a typo as a throw that just stops.
         */
        public Profile {
            if (!Set.of("power", "piercing", "rebound", "ricochet", "intercept").contains(mode))
                throw new IllegalArgumentException("Unknown throw mode: " + mode);
        }
    }

    /** One tick of flight: gravity, then water or air drag. */
    public static Vec3 step(Vec3 velocity, double gravity, boolean inWater) {
        // Gravity is applied before drag, so the new gravity is damped in the same tick.
        return velocity.add(0, -gravity, 0).scale(inWater ? 0.8 : 0.99);
    }

    /** Entity hit margin that grows with flight time, so a throw starting inside an entity's
     *  box does not hit it at once. */
    public static double entityMargin(int flightTicks) {
        // Grows from 0 at tick 2 to a cap of 0.3 at tick 8. For example, tick 5 gives 0.15. It
        // stays 0 at ticks 2 and below, so an entity the throw starts inside is not hit at once.
        return Math.max(0f, Math.min(0.3f, (flightTicks - 2) / 20f));
    }

    /** Reflect a velocity about a (unit) surface normal. */
    public static Vec3 reflect(Vec3 velocity, Vec3 normal) {
        return velocity.subtract(normal.scale(2 * velocity.dot(normal)));
    }

    /** Rotate {@code velocity} toward {@code direction} by at most {@code maxTurn} (rad),
     *  keeping its speed. */
    public static Vec3 steer(Vec3 velocity, Vec3 direction, double maxTurn) {
        double speed = velocity.length();
        // A near-zero speed or direction has no heading to work from, so the velocity is returned
        // unchanged.
        if (speed < 1e-3 || direction.lengthSqr() < 1e-6) return velocity;
        Vec3 current = velocity.scale(1 / speed);
        Vec3 target = direction.normalize();
        double angle = Math.acos(Math.clamp(current.dot(target), -1, 1));
        if (angle <= maxTurn) return target.scale(speed);
        // Takes the part of the target direction at right angles to the current one. It is zero
        // when the target points straight backward, and then no turn plane exists.
        Vec3 sideways = target.subtract(current.scale(current.dot(target))).normalize();
        if (sideways.lengthSqr() < 1e-6) return velocity;
        return current.scale(Math.cos(maxTurn)).add(sideways.scale(Math.sin(maxTurn))).scale(speed);
    }

    /** Multiplier from block hardness; a negative hardness (unbreakable) gives the maximum of 2. */
    public static double hardnessMultiplier(double hardness) {
        if (hardness < 0) return 2;
        // Linear from 0.1 at hardness 0.5 up to 2.0 at hardness 50, clamped at both ends. For
        // example, hardness 3 gives about 0.196.
        return Math.clamp(0.1 + (hardness - 0.5) * 1.9 / 49.5, 0.1, 2.0);
    }

    /** A simulated throw: {@code points[0]} is the origin; also the entities hit, the block that
     *  stopped the throw (if any) and the blocks it bounced off. */
    public record Prediction(List<Vec3> points, Set<UUID> hits,
                             BlockHitResult blockHit,
                             List<BlockHitResult> bounceHits) {
        /** The points at which the throw bounced off blocks. */
        public List<Vec3> bouncePoints() {
            return bounceHits.stream().map(BlockHitResult::getLocation).toList();
        }
    }

    public static Prediction predict(LivingEntity user, Profile profile, Vec3 origin,
                                     Vec3 velocity, double range) {
        return predict(user, profile, origin, velocity, range, null);
    }

    /**
     * Candidates, when given, replace the world query, so the caller decides who can be hit.
     * Removed entities are still skipped.
     */
    public static Prediction predict(LivingEntity user, Profile profile, Vec3 origin,
                                     Vec3 velocity, double range,
                                     List<Entity> candidates) {
        Level level = user.level();
        List<Vec3> points = new ArrayList<>();
        Set<UUID> hits = new HashSet<>();
        List<BlockHitResult> bounces = new ArrayList<>();
        // UUIDs the throw has already passed through, so a piercing or returning throw cannot hit
        // the same entity again each tick.
        Set<UUID> passed = new HashSet<>();
        points.add(origin);
        Vec3 position = origin;
        BlockHitResult blockHit = null;
        int ricochets = 0;
        double flown = 0;
        boolean returning = false;
        for (int tick = 0; tick < profile.lifetime() && flown < range; tick++) {
            // Stops at unloaded chunks rather than simulating through unknown terrain.
            if (!level.hasChunkAt(BlockPos.containing(position))) break;
            if (returning) {
                // Steer back toward the thrower; the flight ends once it passes within reach.
                Vec3 homeward = origin.subtract(position);
                // How far along this tick's step the point nearest the thrower lies, as a fraction
                // from 0 to 1, so a fast return still ends when it passes within reach.
                double approach = Math.clamp(homeward.dot(velocity)
                        / Math.max(1e-5, velocity.lengthSqr()), 0, 1);
                // Reach is a squared distance of 0.6, about 0.77 blocks.
                if (position.add(velocity.scale(approach)).distanceToSqr(origin) < 0.6) {
                    points.add(origin);
                    return new Prediction(List.copyOf(points), Set.copyOf(hits), null, List.copyOf(bounces));
                }
                // Once the thrower is more than about 104 degrees off the heading, steering is
                // dropped. Gravity still applies, and the throw continues as a normal flight.
                if (velocity.normalize().dot(homeward.normalize()) < -0.25) {
                    returning = false; // the thrower is behind it: stop homing
                } else
                velocity = steer(velocity, homeward, profile.returnTurn());
            }
            velocity = step(velocity, profile.gravity(),
                    level.getFluidState(BlockPos.containing(position)).is(FluidTags.WATER));
            Vec3 next = position.add(velocity);
            if (!level.hasChunkAt(BlockPos.containing(next))) break;
            BlockHitResult block = level.clip(new ClipContext(
                    position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
            Vec3 stepEnd = block.getType() == HitResult.Type.MISS
                    ? next : block.getLocation();
            Entity entity = null;
            Vec3 entityHit = stepEnd;
            // Starts at the distance to the block hit or step end, so only entities no farther
            // than the block can win.
            double best = position.distanceToSqr(stepEnd);
            List<Entity> pool = candidates != null ? candidates
                    : level.getEntities(user, new AABB(position, stepEnd)
                    .inflate(0.3), e -> e instanceof LivingEntity || profile.mode().equals("intercept") && e instanceof Projectile);
            for (Entity e: pool) {
                if (e.isRemoved() || passed.contains(e.getUUID())) continue;
                Optional<Vec3> clip = e.getBoundingBox().inflate(entityMargin(tick + 1)).clip(position, stepEnd);
                if (clip.isPresent() && position.distanceToSqr(clip.get()) <= best) {
                    entity = e; entityHit = clip.get();
                    best = position.distanceToSqr(entityHit);
                }
            }
            // Counts only the distance actually flown this step, up to the hit, toward the range
            // limit.
            flown += position.distanceTo(entityHit);
            points.add(entityHit);
            if (entity != null) {
                hits.add(entity.getUUID());
                passed.add(entity.getUUID());
                // Piercing throws and returning rebounds pass through; a rebound reverses off
                // the target while it has bounces left; anything else stops here.
                if (profile.mode().equals("piercing") || profile.mode().equals("rebound") && returning)
                    position = entityHit;
                else if (profile.mode().equals("rebound") && ricochets++ < profile.bounces()) {
                    velocity = velocity.scale(-1);
                    position = entityHit;
                    // Head home only if the reversed course reaches the thrower unobstructed.
                    if (!returning && tick < profile.returnWindow() && canReturn(user, position, origin, velocity)) {
                        returning = true;
                        // Resetting the passed set lets entities passed on the way out be hit
                        // again on the way back.
                        passed.clear(); passed.add(entity.getUUID()); // on the way back, anything but this target can be hit again
                    }
                } else
                    break;
            } else if (block.getType() != HitResult.Type.MISS) {
                if ((profile.mode().equals("ricochet") || profile.mode().equals("rebound"))
                        && ricochets++ < profile.bounces()) {
                    Vec3 nrm = Vec3.atLowerCornerOf(block.getDirection().getUnitVec3i());
                    velocity = reflect(velocity, nrm);
                    // Nudged 0.02 off the face so the next clip does not start inside the block it
                    // just left.
                    position = entityHit.add(nrm.scale(0.02));
                    bounces.add(block);
                    // A rebound off a block may also head home.
                    if (profile.mode().equals("rebound") && !returning && tick < profile.returnWindow()
                            && canReturn(user, position, origin, velocity)) {
                        // Unlike the entity case, nothing is kept in the passed set here, because
                        // there is no target.
                        returning = true; passed.clear();
                    }
                } else {
                    blockHit = block;
                    break;
                }
            } else {
                position = next;
            }
        }
        return new Prediction(List.copyOf(points), Set.copyOf(hits), blockHit, List.copyOf(bounces));
    }

    /** Whether the reflected course points roughly at the thrower with no block in between. */
    public static boolean canReturn(LivingEntity user, Vec3 at, Vec3 thrower, Vec3 heading) {
        // The heading must be within 60 degrees of the thrower (cosine 0.5), and the path must be
        // clear of collider blocks.
        if (heading.normalize().dot(thrower.subtract(at).normalize()) < 0.5) return false;
        return user.level().clip(new ClipContext(at.add(heading.normalize().scale(0.02)), thrower,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user)).getType()
                == HitResult.Type.MISS;
    }

    /** Gravity-compensated launch velocity hitting {@code target}; falls back to a straight
     *  shot at the target when it is out of reach. */
    public static Vec3 aimedVelocity(Vec3 origin, Vec3 target, Profile profile) {
        return aimedVelocity(origin, target, profile.speed(), profile.gravity());
    }

    /** The same with an explicit speed and gravity. */
    public static Vec3 aimedVelocity(Vec3 origin, Vec3 target, double speed, double g) {
        Vec3 delta = target.subtract(origin);
        double horizontal = Math.hypot(delta.x, delta.z);
        double v2 = speed * speed;
        // For a target almost straight above or below, or with no gravity, the launch angle is
        // undefined, so the shot goes straight at the target.
        if (horizontal < 1e-3 || g < 1e-5) return delta.normalize().scale(speed);
        // Discriminant of the projectile-angle equation, v⁴ - g(g·x² + 2·y·v²). A negative value
        // means the target is out of reach at this speed.
        double disc = v2 * v2 - g * (g * horizontal * horizontal + 2 * delta.y * v2);
        if (disc < 0) return delta.normalize().scale(speed); // out of reach: straight shot
        // Takes the lower of the two solutions, giving the flatter, faster arc.
        double angle = Math.atan((v2 - Math.sqrt(disc)) / (g * horizontal));
        return new Vec3(delta.x / horizontal * Math.cos(angle),
                Math.sin(angle), delta.z / horizontal * Math.cos(angle)).scale(speed);
    }
}

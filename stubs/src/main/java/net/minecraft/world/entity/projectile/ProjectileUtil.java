// Stand-in for Minecraft's ProjectileUtil: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
    /** The entity (matching the filter, in the box) a projectile moving from {@code from} to {@code to} hits first; null when none. */
    public static net.minecraft.world.phys.EntityHitResult getEntityHitResult(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity projectile, net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 to, net.minecraft.world.phys.AABB box, java.util.function.Predicate<net.minecraft.world.entity.Entity> filter) {
        return getEntityHitResult(level, projectile, from, to, box, filter, 0.3F);
    }

    /** The same, with each candidate's box grown by {@code margin}. */
    public static net.minecraft.world.phys.EntityHitResult getEntityHitResult(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity projectile, net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 to, net.minecraft.world.phys.AABB box, java.util.function.Predicate<net.minecraft.world.entity.Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        net.minecraft.world.phys.EntityHitResult found = null;
        for (net.minecraft.world.entity.Entity candidate : level.getEntities(projectile, box, filter)) {
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = candidate.getBoundingBox().inflate(margin).clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < best) {
                best = from.distanceToSqr(hit.get());
                found = new net.minecraft.world.phys.EntityHitResult(candidate, hit.get());
            }
        }
        return found;
    }

    /**
     * The entity (matching the filter, in the box) whose inflated bounding box the segment hits
     * first, within {@code maxDistanceSqr} of {@code from}; null when none.
     */
    public static net.minecraft.world.phys.EntityHitResult getEntityHitResult(net.minecraft.world.entity.Entity shooter, net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 to, net.minecraft.world.phys.AABB box, java.util.function.Predicate<net.minecraft.world.entity.Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        net.minecraft.world.entity.Entity found = null;
        net.minecraft.world.phys.Vec3 foundAt = null;
        for (net.minecraft.world.entity.Entity candidate : shooter.level().getEntities(shooter, box, filter)) {
            // Minecraft grows each box by the candidate's pick radius here, not by a fixed 0.3.
            net.minecraft.world.phys.AABB bounds = candidate.getBoundingBox().inflate(0.3D);
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = bounds.contains(from) ? java.util.Optional.of(from) : bounds.clip(from, to);
            if (hit.isEmpty()) continue;
            double distance = from.distanceToSqr(hit.get());
            if (distance < best || (found == null && distance == 0.0D && best >= 0.0D)) {
                best = distance;
                found = candidate;
                foundAt = hit.get();
            }
        }
        return found == null ? null : new net.minecraft.world.phys.EntityHitResult(found, foundAt);
    }
}

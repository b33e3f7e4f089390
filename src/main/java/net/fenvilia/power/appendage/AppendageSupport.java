/*
 * Finds and checks the surface points that appendage chains grip for vertical movement, and
 * derives the body orientation those grips imply. `find` casts a fixed fan of rays from a chain's
 * root joint and turns each block hit into a wall anchor, and sometimes a ledge-top anchor. It
 * scores these candidates and passes the most promising to `valid`, which probes the face again,
 * checks line of sight and walks the solved joint pose for collisions. `groundHeight` and `normal`
 * read a frame of per-chain anchors that has already been evaluated. `loaded` runs before each ray
 * so that no query reaches unloaded terrain.
 */
package net.fenvilia.power.appendage;

import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/// Geometry and validation shared by chain-native vertical locomotion.
public final class AppendageSupport {
    private AppendageSupport() {}

    /// Highest floor-face anchor on the evaluated frame.
    public static double groundHeight(SurfaceClimbAbility.Frame frame) {
        // Empty chain slots are skipped, and with no floor anchor the result is negative infinity,
        // which `normal` treats as no floor.
        return frame.anchors().stream().flatMap(Optional::stream).filter(anchor -> anchor.face() == Direction.UP)
                .mapToDouble(anchor -> anchor.point().y).max().orElse(Double.NEGATIVE_INFINITY);
    }

    /// Averages active wall normals; stands upright when only floor contacts near the feet are held.
    public static Vec3 normal(SurfaceClimbAbility.Frame frame, double feet) {
        double floor = groundHeight(frame);
        var surfaces = frame.anchors().stream().flatMap(Optional::stream).filter(anchor -> anchor.face() != Direction.UP).toList();
        // Stays upright if there is a floor grip and either no other grips, or the floor is at
        // most 0.05 above the feet and every other grip is below 0.6 above the feet, as on a low
        // step edge.
        if (Double.isFinite(floor) && (surfaces.isEmpty() || floor <= feet + 0.05
                && surfaces.stream().allMatch(anchor -> anchor.point().y < feet + 0.6)))
            return new Vec3(0, 1, 0);
        var n = Vec3.ZERO;
        // Sums the outward face normals of the wall and ceiling grips, so grips on an east face
        // and a north face give (1,0,-1), which normalizes to about (0.71,0,-0.71).
        for (var anchor : surfaces) n = n.add(Vec3.atLowerCornerOf(anchor.face().getUnitVec3i()));
        // Opposite faces cancel to a near-zero sum, so the first grip's normal is used instead.
        if (n.lengthSqr() < 0.01) return surfaces.isEmpty() ? new Vec3(0, 1, 0) : Vec3.atLowerCornerOf(surfaces.getFirst().face().getUnitVec3i());
        return n.normalize();
    }

    /// Validates one anchor and the solved chain pose reaching it.
    public static boolean valid(LivingEntity entity, AppendageRig rig, double range, int chain, SurfaceClimbAbility.Anchor anchor,
            Function<Vec3, AppendageRig.Pose> solve) {
        var root = SurfaceClimbAbility.world(entity, rig.chains().get(chain).joints().getFirst().offset());
        if (root.distanceToSqr(anchor.point()) > range * range || !loaded(entity, root, anchor.point())) return false;
        var n = Vec3.atLowerCornerOf(anchor.face().getUnitVec3i());
        // Probes across the face from 0.06 outside to 0.06 inside; the hit must be the same face
        // within about 0.03 of the anchor, so an anchor on a changed block fails.
        var front = clip(entity, anchor.point().add(n.scale(0.06)), anchor.point().subtract(n.scale(0.06)));
        if (front.getType() != HitResult.Type.BLOCK || front.getDirection() != anchor.face()
                || front.getLocation().distanceToSqr(anchor.point()) > 0.001) return false;
        // Aims 0.01 in front of the face, so any block hit more than 0.05 from the anchor means
        // the path is blocked.
        var direct = clip(entity, root, anchor.point().add(n.scale(0.01)));
        if (direct.getType() == HitResult.Type.BLOCK && direct.getLocation().distanceToSqr(anchor.point()) > 0.0025) return false;
        var pose = solve.apply(SurfaceClimbAbility.local(entity, anchor.point()));
        if (!pose.reached()) return false;
        var previous = root;
        for (int i = 1; i < pose.points().size(); i++) {
            var current = SurfaceClimbAbility.world(entity, pose.points().get(i));
            // The first segment starts at the root and is exempt from the body test; later
            // segments may not cross the hitbox shrunk by 0.04.
            if (i > 1 && entity.getBoundingBox().deflate(0.04).clip(previous, current).isPresent()) return false;
            if (!loaded(entity, previous, current)) return false;
            var hit = clip(entity, previous, current);
            // A segment may touch blocks only within 0.1 of the anchor itself.
            if (hit.getType() == HitResult.Type.BLOCK && hit.getLocation().distanceToSqr(anchor.point()) > 0.01) return false;
            previous = current;
        }
        return true;
    }

    /// Finds the best-scoring usable wall or walkable ledge from forward-biased rotated rays.
    public static SurfaceClimbAbility.Anchor find(LivingEntity entity, AppendageRig rig, double range, int chain,
            Function<Vec3, AppendageRig.Pose> solve) {
        var root = SurfaceClimbAbility.world(entity, rig.chains().get(chain).joints().getFirst().offset());
        // Horizontal direction from the body center out to the root, used to favour rays that
        // point away from the body.
        var out = root.subtract(entity.getBoundingBox().getCenter()).multiply(1, 0, 1).normalize();
        SurfaceClimbAbility.Anchor best = null;
        double score = Double.MAX_VALUE;
        for (int i = 0; i < 40; i++) {
            // Eight 45-degree headings, shifted by 0.13 radians per chain index so that different
            // chains cast different rays.
            double yaw = i * Math.PI / 4 + chain * 0.13;
            // Five bands of eight rays, each band using a raw vertical component before
            // normalization, so 0.55 tilts about 29 degrees up and 1.4 about 54 degrees.
            double pitch = i < 8 ? 0 : i < 16 ? 0.55 : i < 24 ? 1.4 : i < 32 ? -0.15 : -1.4;
            var ray = new Vec3(Math.cos(yaw), pitch, Math.sin(yaw)).normalize();
            var end = root.add(ray.scale(range));
            if (!loaded(entity, root, end)) continue;
            var hit = clip(entity, root, end);
            if (hit.getType() != HitResult.Type.BLOCK) continue;
            var candidates = new ArrayList<SurfaceClimbAbility.Anchor>(2);
            candidates.add(new SurfaceClimbAbility.Anchor(hit.getLocation(), hit.getDirection()));
            if (hit.getDirection().getAxis() != Direction.Axis.Y) {
                var collision = entity.level().getBlockState(hit.getBlockPos()).getCollisionShape(entity.level(), hit.getBlockPos());
                if (!collision.isEmpty()) {
                    double top = hit.getBlockPos().getY() + collision.max(Direction.Axis.Y);
                    var faceNormal = Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i());
                    // Steps 0.15 into the block at its collision top; this is kept only for ledges
                    // below the root, after a short vertical probe confirms an upward face.
                    var ledge = new Vec3(hit.getLocation().x - faceNormal.x * 0.15, top, hit.getLocation().z - faceNormal.z * 0.15);
                    if (root.y > top + 0.01 && loaded(entity, ledge.add(0, 0.06, 0), ledge.add(0, -0.06, 0))) {
                        var ledgeHit = clip(entity, ledge.add(0, 0.06, 0), ledge.add(0, -0.06, 0));
                        if (ledgeHit.getType() == HitResult.Type.BLOCK && ledgeHit.getDirection() == Direction.UP)
                            candidates.add(new SurfaceClimbAbility.Anchor(ledgeHit.getLocation(), Direction.UP));
                    }
                }
            }
            for (var anchor : candidates) {
                // Lower is better: squared distance, plus up to 1 for rays facing back toward the
                // body, minus 0.75 of range for floor faces. With range 4, a wall at 2 scores 4,
                // while a ledge at 2.5 scores 6.25 - 3 = 3.25 and wins.
                double value = root.distanceToSqr(anchor.point()) + 0.5 * (1 - ray.dot(out))
                        - (anchor.face() == Direction.UP ? range * 0.75 : 0);
                // The cheap score is tested first, so the costly validation runs only for
                // candidates that would beat the current best.
                if (value < score && valid(entity, rig, range, chain, anchor, solve)) {
                    best = anchor;
                    score = value;
                }
            }
        }
        return best;
    }

    private static BlockHitResult clip(LivingEntity entity, Vec3 a, Vec3 b) {
        return entity.level().clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
    }

    private static boolean loaded(LivingEntity entity, Vec3 a, Vec3 b) {
        // Shifting floored block coordinates right by 4 gives chunk coordinates, also for negative
        // values: x = -0.5 floors to -1 and lands in chunk -1.
        int x0 = (int) Math.floor(Math.min(a.x, b.x)) >> 4, x1 = (int) Math.floor(Math.max(a.x, b.x)) >> 4;
        int z0 = (int) Math.floor(Math.min(a.z, b.z)) >> 4, z1 = (int) Math.floor(Math.max(a.z, b.z)) >> 4;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            if (!entity.level().hasChunkAt(new BlockPos(x << 4, 0, z << 4))) return false;
        return true;
    }
}

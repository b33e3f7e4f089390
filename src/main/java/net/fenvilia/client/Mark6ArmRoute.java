/*
 * Routes a two-bone arm from a shoulder through elbow and wrist to a grip point, steering it out
 * of two boxes, a hinged ring and other arms' segments. solve tries tip offsets, withTip turns
 * each one into a wrist, bone lengths and an elbow, elbow searches the circle of reachable elbows,
 * and cost sums squared-penetration penalties from obstacles and separation. No state is kept
 * between calls; the ring's pose comes from time through Mark6DressingVisuals, with the same slide
 * and fold that Mark6RingMesh applies.
 */
package net.fenvilia.client;

import java.util.List;

import org.joml.Vector3f;

final class Mark6ArmRoute {
    record Segment(Vector3f a, Vector3f b, float radius) {
        Segment(Vector3f a, Vector3f b) {
            this(a, b, 1.55F);
        }
    }

    /**
     * collision is cost taken at angle 0, so it holds overlap penalties only and is zero when
     * nothing overlaps.
     */
    record Chain(Vector3f elbow, Vector3f wrist, Vector3f tip, float upper, float lower, double collision) {
    }

    static Chain solve(
            Vector3f shoulder,
            Vector3f grip,
            Vector3f ideal,
            Vector3f bend,
            double work,
            double time,
            List<Segment> occupied
    ) {
        Chain best = withTip(shoulder, grip, ideal, bend, work, time, occupied);
        if (best.collision < 0.000001D) return best;
        double rank = best.collision;
        search:
        for (double angle : new double[] {0.44D, -0.44D, 0.79D, -0.79D, 1.13D, -1.13D, 1.31D, -1.31D}) {
            for (int axis = 0; axis < 3; axis++) {
                Vector3f tip = new Vector3f(ideal)
                        .rotateAxis((float) angle, axis == 0 ? 1.0F : 0.0F, axis == 1 ? 1.0F : 0.0F, axis == 2 ? 1.0F : 0.0F);
                if (tip.distanceSquared(ideal) < 0.001D) continue;
                Chain candidate = withTip(shoulder, grip, tip, bend, work, time, occupied);
                // For a length-6 ideal, the length the bisection normalizes to, dot/36 is the
                // cosine of the turn: 0.44 rad adds 0.02·(1−0.905) ≈ 0.0019.
                double score = candidate.collision + 0.02D * (1.0D - tip.dot(ideal) / 36.0D);
                if (score < rank) {
                    rank = score;
                    best = candidate;
                }
                // The first fully clear tip ends the search.
                if (candidate.collision < 0.000001D) {
                    // Taken even when an earlier, slightly colliding tip scored lower.
                    best = candidate;
                    break search;
                }
            }
        }
        // Bisect the blend from ideal (u=0) toward the clear tip (u=1): hi always marks a clear
        // blend, and seven halvings leave it within 1/128.
        if (best.collision < 0.00001D) {
            Vector3f far = best.tip;
            double lo = 0D, hi = 1D;
            for (int n = 0; n < 7; n++) {
                double u = (lo + hi) / 2D;
                Vector3f tip = new Vector3f(ideal).lerp(far, (float) u).normalize(6.0F);
                Chain candidate = withTip(shoulder, grip, tip, bend, work, time, occupied);
                if (candidate.collision < 0.00001D) {
                    hi = u;
                    best = candidate;
                } else {
                    lo = u;
                }
            }
        }
        return best;
    }

    private static Chain withTip(
            Vector3f shoulder,
            Vector3f grip,
            Vector3f tip,
            Vector3f preferred,
            double work,
            double time,
            List<Segment> occupied
    ) {
        // The last bone runs from wrist to grip, so the tip offset is subtracted from the grip.
        Vector3f wrist = new Vector3f(grip).sub(tip);
        Vector3f direction = new Vector3f(wrist).sub(shoulder);
        float length = direction.length();
        if (length < 0.00001D) {
            direction.set(0.0F, -1.0F, 0.0F);
        } else {
            direction.div(length);
        }
        // Lengths grow with reach and are floored by work; Math.clamp throws if its minimum passes
        // its maximum, so work must not exceed 7. Length 10, work 0: upper 8.5, lower 7.5.
        float upper = Math.clamp(length * 0.55F + 3.0F, (float) (6.0D + work * 2.0D), 20.0F);
        float lower = Math.clamp(length * 0.45F + 3.0F, (float) (5.0D + work * 2.0D), 24.0F);
        if (length < Math.abs(upper - lower) + 0.2D) lower = upper;
        // Out of reach, the elbow is placed as if the wrist were at upper + lower − 0.001; the
        // wrist itself does not move.
        float d = Math.clamp(length, Math.abs(upper - lower) + 0.0001F, upper + lower - 0.001F);
        // Law of cosines: along is the elbow's foot on the arm line, height its offset from it;
        // 8.5, 7.5 and d 10 give 5.8 and about 6.21.
        float along = (upper * upper + d * d - lower * lower) / (2.0F * d);
        float height = (float) Math.sqrt(Math.max(0.0F, upper * upper - along * along));
        // Preferred with its along-arm part removed; if that vanishes, the x axis and then the y
        // axis are used the same way.
        Vector3f bend = new Vector3f(preferred).sub(new Vector3f(direction).mul(preferred.dot(direction)));
        if (bend.lengthSquared() < 0.001D) {
            bend.set(1.0F, 0.0F, 0.0F).sub(new Vector3f(direction).mul(direction.x));
        }
        if (bend.lengthSquared() < 0.001D) {
            bend.set(0.0F, 1.0F, 0.0F).sub(new Vector3f(direction).mul(direction.y));
        }
        bend.normalize();
        Vector3f e = elbow(shoulder, wrist, grip, direction, bend, along, height, time, occupied);
        double collision = cost(e, shoulder, wrist, grip, time, occupied, 0D);
        return new Chain(e, wrist, new Vector3f(tip), upper, lower, collision);
    }

    /**
     * Searches the circle of elbows around centre by angle from preferred: 30° coarse steps, then
     * eight rounds of ±step halving from 15° down to about 0.12°. Only strict improvements move
     * the angle.
     */
    static Vector3f elbow(
            Vector3f shoulder,
            Vector3f wrist,
            Vector3f grip,
            Vector3f direction,
            Vector3f preferred,
            float along,
            float height,
            double time,
            List<Segment> occupied
    ) {
        Vector3f centre = new Vector3f(shoulder).add(new Vector3f(direction).mul(along));
        double best = cost(candidate(centre, direction, preferred, height, 0D), shoulder, wrist, grip, time, occupied, 0D);
        double angle = 0D;
        // The preferred bend is already clear: keep it.
        if (best < 0.00000001D) return candidate(centre, direction, preferred, height, 0D);
        for (int n = 0; n < 12; n++) {
            double a = (n % 2 == 0 ? 1D : -1D) * ((n + 1) / 2) * Math.PI / 6D;
            double score = cost(candidate(centre, direction, preferred, height, a), shoulder, wrist, grip, time, occupied, a);
            if (score < best) {
                best = score;
                angle = a;
            }
        }
        double step = Math.PI / 12D;
        for (int n = 0; n < 8; n++) {
            for (int sign : new int[] {-1, 1}) {
                double a = angle + sign * step;
                double score = cost(candidate(centre, direction, preferred, height, a), shoulder, wrist, grip, time, occupied, a);
                if (score < best) {
                    best = score;
                    angle = a;
                }
            }
            step *= 0.5D;
        }
        return candidate(centre, direction, preferred, height, angle);
    }

    private static Vector3f candidate(Vector3f centre, Vector3f axis, Vector3f preferred, float height, double angle) {
        return new Vector3f(preferred)
                .rotateAxis((float) angle, axis.x, axis.y, axis.z)
                .mul(height)
                .add(centre);
    }

    private static double cost(
            Vector3f elbow,
            Vector3f shoulder,
            Vector3f wrist,
            Vector3f grip,
            double time,
            List<Segment> occupied,
            double angle
    ) {
        // Turning from the preferred bend costs at most 0.05, at 180°, small beside the 10000
        // weight on overlap.
        double score = 0.025D * (1D - Math.cos(angle));
        // The last bone meets the boxes only over its first 65%, but the ring over its whole
        // length.
        score += obstacles(shoulder, elbow, time, 1D) + obstacles(elbow, wrist, time, 1D) + obstacles(wrist, grip, time, 0.65D);
        for (Segment other : occupied) {
            score += separation(shoulder, elbow, other)
                    + separation(elbow, wrist, other)
                    + separation(wrist, grip, other);
        }
        return score;
    }

    /**
     * Samples 16 points at u = 1/16 … 1, so a itself is skipped, adding 10000 × depth² for each
     * box (within bodyFraction) or ring the point enters.
     */
    static double obstacles(Vector3f a, Vector3f b, double time, double bodyFraction) {
        double score = 0D;
        double v = Mark6DressingVisuals.ease(0D, 2.1D, time) * (1D - Mark6DressingVisuals.ease(24.2D, 26D, time));
        double angle = Mark6DressingVisuals.foldAngle(time);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double cy = 12D + 58D * (1D - v);
        for (int n = 1; n <= 16; n++) {
            double u = n / 16D;
            double x = a.x + (b.x - a.x) * u;
            double y = a.y + (b.y - a.y) * u;
            double z = a.z + (b.z - a.z) * u;
            if (u < bodyFraction) {
                double head = inside(x, y, z, 4.55D, -8.5D, 0.5D, 4.55D);
                double body = inside(x, y, z, 4.4D, 0D, 24.1D, 2.4D);
                score += 10000D * (head * head + body * body);
            }
            // Undoes the fold about the hinge at (cy, 10), putting the point in the ring's
            // unfolded frame.
            double ry = (y - cy) * c + (z - 10D) * s;
            double rz = -(y - cy) * s + (z - 10D) * c;
            double r = Math.hypot(x, ry);
            // Positive only inside 26.06 < r < 37.76 and −3.8 < rz < 4.5, where it is the depth to
            // the nearest face.
            double penetration = Math.min(Math.min(r - 26.06D, 37.76D - r), Math.min(rz + 2.5D + 1.3D, 4.5D - rz));
            if (penetration > 0D) score += 10000D * penetration * penetration;
        }
        return score;
    }

    /**
     * Depth inside a box centred on x = z = 0, else 0; (1, 0.2, 0) in the body box gives min(3.4,
     * 2.4, 0.2, 23.9) = 0.2.
     */
    private static double inside(double x, double y, double z, double halfX, double low, double high, double halfZ) {
        return Math.max(0D, Math.min(Math.min(halfX - Math.abs(x), halfZ - Math.abs(z)), Math.min(y - low, high - y)));
    }

    /**
     * With the default radius, distance 2.1 costs (3.1 − 2.1)² × 10000 = 10000.
     */
    private static double separation(Vector3f a, Vector3f b, Segment other) {
        double distance = Math.sqrt(distanceSquared(a, b, other.a, other.b));
        double clearance = 1.55D + other.radius;
        return distance < clearance ? 10000D * (clearance - distance) * (clearance - distance) : 0D;
    }

    /**
     * Squared distance between segments pq and rs from closest parameters u and w; near-parallel
     * or zero-length inputs start at u = 0, then w is clamped and u recomputed. (0,0,0)-(2,0,0)
     * against (1,1,0)-(1,3,0): u 0.5, w clamped to 0, result 1.
     */
    static double distanceSquared(Vector3f p, Vector3f q, Vector3f r, Vector3f s) {
        double ax = q.x - p.x;
        double ay = q.y - p.y;
        double az = q.z - p.z;
        double bx = s.x - r.x;
        double by = s.y - r.y;
        double bz = s.z - r.z;
        double rx = p.x - r.x;
        double ry = p.y - r.y;
        double rz = p.z - r.z;
        double aa = ax * ax + ay * ay + az * az;
        double ee = bx * bx + by * by + bz * bz;
        double bb = ax * bx + ay * by + az * bz;
        double cc = ax * rx + ay * ry + az * rz;
        double ff = bx * rx + by * ry + bz * rz;
        double den = aa * ee - bb * bb;
        double u = den > 1e-9D ? Math.clamp((bb * ff - cc * ee) / den, 0D, 1D) : 0D;
        double w = ee > 1e-9D ? (bb * u + ff) / ee : 0D;
        if (w < 0D) {
            w = 0D;
            u = aa > 1e-9D ? Math.clamp(-cc / aa, 0D, 1D) : 0D;
        } else if (w > 1D) {
            w = 1D;
            u = aa > 1e-9D ? Math.clamp((bb - cc) / aa, 0D, 1D) : 0D;
        }
        double x = rx + ax * u - bx * w;
        double y = ry + ay * u - by * w;
        double z = rz + az * u - bz * w;
        return x * x + y * y + z * z;
    }

    private Mark6ArmRoute() {
    }
}

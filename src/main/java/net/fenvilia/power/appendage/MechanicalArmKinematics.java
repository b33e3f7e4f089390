/*
 * Inverse kinematics for arm chains of 2 to 12 joints. `solve` places joints by forward
 * kinematics, can seed the middle joints from a previous pose, and then either lays the middle
 * segments straight or runs alternating backward and forward passes with the elbow and the wrist
 * goal held fixed. It then turns the bend toward an outward pole, sets the tip along the contact
 * direction, and converts each segment back into Euler angles kept close to the previous ones.
 * `extension`, `stretched` and `solveExtended` lengthen the chain when the target is out of reach,
 * and `walkingSeed` and `blendAngles` prepare or smooth poses between solves. All methods are
 * static and share no mutable state.
 */
package net.fenvilia.power.appendage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Bounded FABRIK-style inverse kinematics for mechanical arms.
 */
public final class MechanicalArmKinematics {

    /**
     * Squared lengths below this are treated as zero, for example when choosing fallback
     * directions.
     */
    private static final double EPS = 1.0E-10;
    /**
     * Tip length at scale 1, before `CONTACT` is added. `extension` also counts it as part of the
     * reach that grows with scale.
     */
    private static final double SHAFT = 8;
    private static final double CONTACT = 2.8;

    private MechanicalArmKinematics() {
    }

    /**
     * A solved pose together with the extension scale it was solved at.
     */
    public record Extended(AppendageRig.Pose pose, double scale) {
    }

    /**
     * Solves at growing extensions, starting at the preferred one, until the target is reached or the maximum is hit.
     * Returns the attempt with the smallest error.
     */
    public static Extended solveExtended(AppendageRig.Chain chain, Vec3 target, Vec3 normal, AppendageRig.Pose previous,
                                         double preferred, double max, int maxIterations) {
        // There are at most three attempts, and `best` is set on the first one, so the result is
        // never null. When two attempts have equal error, the earlier one is kept.
        Extended best = null;
        double scale = preferred;
        for (int attempt = 0; attempt < 3; attempt++) {
            AppendageRig.Pose pose = solve(stretched(chain, scale), target, normal, previous, maxIterations);
            if (best == null || pose.error() < best.pose().error()) {
                best = new Extended(pose, scale);
            }
            if (pose.reached() || scale >= max) {
                break;
            }
            // Example with preferred 1 and max 2: the scale goes 1, then 1.23, then 1.4945. The
            // growth stops early at max or as soon as a pose reaches the target.
            scale = Math.min(max, scale * 1.15 + 0.08);
        }
        return best;
    }

    /**
     * Scales every joint offset after the first two; the first two keep their length. The tip is rebuilt from the shaft
     * length at this scale plus the contact distance.
     */
    public static AppendageRig.Chain stretched(AppendageRig.Chain base, double scale) {
        validate(base);
        if (!Double.isFinite(scale) || scale < 1) {
            throw new IllegalArgumentException("Invalid extension");
        }
        ArrayList<AppendageRig.Joint> joints = new ArrayList<>(base.joints().size());
        for (int i = 0; i < base.joints().size(); i++) {
            AppendageRig.Joint j = base.joints().get(i);
            // With scale 1.5, an offset of (0, 0, 4) at index 2 or later becomes (0, 0, 6). The
            // root and elbow offsets stay as they are.
            joints.add(new AppendageRig.Joint(i < 2 ? j.offset() : j.offset().scale(scale), j.rotation()));
        }
        // Scale 1 gives a tip length of 10.8, and scale 1.5 gives 14.8. The base tip's direction
        // is kept, and a zero tip points along +z.
        double face = SHAFT * scale + CONTACT;
        return new AppendageRig.Chain(joints, unit(base.tip(), new Vec3(0, 0, 1)).scale(face));
    }

    /**
     * Extension needed to reach the target from the arm's exit point, clamped to 1..max.
     */
    public static double extension(AppendageRig.Chain base, Vec3 target, double max) {
        validate(base);
        finite(target);
        if (!Double.isFinite(max) || max < 1) {
            throw new IllegalArgumentException("Invalid maximum extension");
        }
        // This matches the `p[1]` that `solve` computes: the root offset plus the second joint's
        // offset turned by the first joint's rotation.
        Vec3 elbow = base.joints().getFirst().offset().add(AppendageRig.rotate(
                AppendageRig.rotation(base.joints().getFirst().rotation()), base.joints().get(1).offset()));
        // Gives the reach of the stretchable part at scale 1: the joints from index 2 onward plus
        // the tip shaft.
        double required = SHAFT;
        for (int i = 2; i < base.joints().size(); i++) {
            required += base.joints().get(i).offset().length();
        }
        // Example: with required 20 and the target 32.8 from the elbow, the result is (32.8 − 2.8)
        // / 20 = 1.5. Targets nearer than one unit's reach give 1.
        return Math.clamp((target.distanceTo(elbow) - CONTACT) / required, 1, max);
    }

    /**
     * Places the tip on the target, pointing along the contact direction, seeded from the previous pose when it is
     * usable.
     */
    public static AppendageRig.Pose solve(AppendageRig.Chain chain, Vec3 target, Vec3 surfaceNormal,
                                          AppendageRig.Pose previous, int maxIterations) {
        validate(chain);
        finite(target);
        finite(surfaceNormal);
        if (surfaceNormal.lengthSqr() < EPS) {
            throw new IllegalArgumentException("Contact direction is zero");
        }
        // Forward kinematics gives n + 1 points. `len[i]` is the length of the segment leaving
        // joint i, and `len[n-1]` is the tip length.
        int n = chain.joints().size();
        Vec3[] p = new Vec3[n + 1];
        double[] len = new double[n];
        Quaternionf parent = new Quaternionf();
        p[0] = chain.joints().getFirst().offset();
        for (int i = 0; i < n; i++) {
            parent.mul(AppendageRig.rotation(chain.joints().get(i).rotation())).normalize();
            Vec3 offset = offset(chain, i);
            len[i] = offset.length();
            p[i + 1] = p[i].add(AppendageRig.rotate(parent, offset));
        }
        Vec3 root = p[0];
        Vec3 elbow = p[1];
        Vec3 normal = surfaceNormal.normalize();
        // The wrist goal is the target moved back along the contact direction by the tip length.
        // The last segment then ends on the target, pointing along the normal.
        Vec3 goalEnd = target.subtract(normal.scale(len[n - 1]));
        // Pole hint for the bend. Its x sign follows the side of the root, and it is normalised
        // from (±1, 0, 1).
        Vec3 out = new Vec3(root.x < 0 ? -1 : 1, 0, 1).normalize();

        // Seeding takes place only when the previous pose has exactly n + 1 finite points. Joints
        // 2 to n−1 are then shifted by the elbow's movement, so the old bend moves with the arm.
        boolean prefill = validPoints(previous, n + 1);
        if (prefill) {
            Vec3 shift = elbow.subtract(previous.points().get(1));
            for (int i = 2; i < n; i++) {
                p[i] = previous.points().get(i).add(shift);
            }
        }

        double reach = 0;
        double longestLength = 0;
        int longest = 1;
        // Sums the middle segments (1..n-2). closest is how close the wrist can come to the elbow: 2
        // × longest minus the sum, when one segment outweighs the rest.
        for (int i = 1; i < n - 1; i++) {
            reach += len[i];
            if (len[i] > longestLength) {
                longestLength = len[i];
                longest = i;
            }
        }
        // Example: middle lengths 3, 4 and 10 give a reach of 17 and a closest of 2 × 10 − 17 = 3.
        double closest = Math.max(0, 2 * longestLength - reach);
        Vec3 axis = unit(goalEnd.subtract(elbow), out);
        double distance = goalEnd.distanceTo(elbow);
        // With two joints there are no middle segments, so the wrist stays at the elbow and only
        // the tip direction follows the normal. The miss shows up in the error.
        if (n == 2) {
            p[n - 1] = elbow;
        } else if (distance >= reach - EPS || distance <= closest && closest > 0) {
            for (int i = 1; i < n - 1; i++) {
                p[i + 1] = p[i].add(axis.scale((distance < closest && i != longest ? -1 : 1) * len[i]));
            }
        } else {
            Vec3 swivel = perpendicular(axis, out);
            double seededSwivel = 0;
            for (int i = 2; i < n - 1; i++) {
                Vec3 relative = p[i].subtract(elbow);
                seededSwivel += relative.subtract(axis.scale(relative.dot(axis))).lengthSqr();
            }
            // If there is no usable seed, or the seed lies on the elbow-goal line, the middle
            // joints are placed on an arc that bulges 0.35 × reach × sin(πa) toward the swivel
            // side. Without this the passes could stay stuck on that line.
            if (seededSwivel < EPS || !prefill) {
                for (int i = 2; i < n - 1; i++) {
                    double a = (i - 1) / (double) (n - 2);
                    p[i] = elbow.add(goalEnd.subtract(elbow).scale(a)).add(swivel.scale(reach * 0.35 * Math.sin(Math.PI * a)));
                }
            }
            // Each iteration runs a backward pass from the pinned wrist goal, then a forward pass
            // from the pinned elbow. The loop stops once the wrist is within 1e-6 of its goal.
            int iterations = Math.clamp(maxIterations, 1, 256);
            for (int iteration = 0; iteration < iterations; iteration++) {
                p[n - 1] = goalEnd;
                for (int i = n - 2; i >= 1; i--) {
                    // When two points coincide, `atLength` steps along the swivel direction so
                    // that a length is still kept.
                    p[i] = atLength(p[i + 1], p[i], len[i], swivel);
                }
                p[1] = elbow;
                for (int i = 1; i < n - 1; i++) {
                    p[i + 1] = atLength(p[i], p[i + 1], len[i], swivel);
                }
                if (p[n - 1].distanceToSqr(goalEnd) < 1.0E-12) {
                    break;
                }
            }
            // Turns the solved bend about the elbow-wrist line so that it faces the pole side,
            // which stops the bend from flipping between frames.
            alignPole(p, n - 1, out);
        }
        // The root and elbow are pinned again, and the tip is placed from the wrist along the
        // normal. The pose's error is the distance from the tip to the target.
        p[0] = root;
        p[1] = elbow;
        p[n] = p[n - 1].add(normal.scale(len[n - 1]));
        return new AppendageRig.Pose(angles(chain, p, previous, out), List.of(p), p[n].distanceTo(target));
    }

    /**
     * Nudges the middle joints of the previous pose toward an out-of-plane arc between the exit point and the wrist
     * target.
     */
    public static AppendageRig.Pose walkingSeed(AppendageRig.Chain chain, Vec3 target, Vec3 normal,
                                                AppendageRig.Pose previous, double walkPhase) {
        int n = chain.joints().size();
        // The previous pose is returned unchanged when its points are unusable, when the phase is
        // not positive, or when the wrist goal leaves no slack.
        if (!validPoints(previous, n + 1) || walkPhase <= 0) {
            return previous;
        }
        Vec3 elbow = previous.points().get(1);
        Vec3 goalEnd = target.subtract(normal.normalize().scale(offset(chain, n - 1).length()));
        double reach = 0;
        for (int i = 1; i < n - 1; i++) {
            reach += offset(chain, i).length();
        }
        double shortest = reach * reach - goalEnd.distanceToSqr(elbow);
        // Example: a reach of 10 and a goal 6 away give sqrt(100 − 36) = 8, so the lift is 2.56.
        double lift = 0.32 * Math.sqrt(Math.max(0, shortest));
        if (lift < EPS) {
            return previous;
        }
        Vec3 axis = unit(goalEnd.subtract(elbow), new Vec3(0, 0, 1));
        double side = chain.joints().getFirst().offset().x < 0 ? -1 : 1;
        Vec3 swivel = perpendicular(axis, new Vec3(side, 0, 1).normalize());
        ArrayList<Vec3> seeded = new ArrayList<>(previous.points());
        double walked = 0;
        for (int i = 2; i < n - 1; i++) {
            walked += offset(chain, i - 1).length();
            // `a` is the fraction of the reach walked along the segments before joint i, which
            // places that joint along the nominal arc.
            double a = walked / reach;
            Vec3 nominal = elbow.lerp(goalEnd, a).add(swivel.scale(lift * Math.sin(Math.PI * a)));
            // The weight is capped at 0.15, so a single call moves each joint at most 15% of the
            // way toward the arc.
            seeded.set(i, previous.points().get(i).lerp(nominal, Math.clamp(walkPhase, 0, 0.15)));
        }
        // The angles and error are carried over from the previous pose and are not recomputed for
        // the moved points.
        return new AppendageRig.Pose(previous.angles(), List.copyOf(seeded), previous.error());
    }

    /**
     * Squared distance between the closest points of segments ab and cd.
     */
    public static double squaredDistanceSegmentSegment(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        finite(a); finite(b); finite(c); finite(d);
        Vec3 u = b.subtract(a);
        Vec3 v = d.subtract(c);
        Vec3 w = a.subtract(c);
        double aa = u.lengthSqr(), bb = v.lengthSqr(), dt = u.dot(v);
        double ae = u.dot(w), de = v.dot(w), s, t;
        // A zero-length segment is treated as a point. When both segments are points, the result
        // is the distance between their start points.
        if (aa == 0 && bb == 0) {
            return a.distanceToSqr(c);
        }
        if (aa == 0) {
            s = 0;
            t = Math.clamp(de / bb, 0, 1);
        } else if (bb == 0) {
            t = 0;
            s = Math.clamp(-ae / aa, 0, 1);
        } else {
            double denom = u.cross(v).lengthSqr();
            // Parallel segments give a zero cross product, so `s` starts at 0 and `t` is projected
            // from there.
            s = denom > 0 ? Math.clamp((dt * de - ae * bb) / denom, 0, 1) : 0;
            t = (dt * s + de) / bb;
            // When `t` falls outside 0..1, it is clamped to the nearer end, and `s` is projected
            // again against that fixed endpoint.
            if (t < 0) {
                t = 0;
                s = Math.clamp(-ae / aa, 0, 1);
            } else if (t > 1) {
                t = 1;
                s = Math.clamp((dt - ae) / aa, 0, 1);
            }
        }
        return a.add(u.scale(s)).distanceToSqr(c.add(v.scale(t)));
    }

    /**
     * Finds the bend direction from the sum of the middle joints' offsets from the elbow, with the
     * part along the axis removed. All middle joints are then turned about the axis by the signed
     * angle between that direction and the pole, using the Rodrigues formula with cosine `d` and
     * sine `s`. Nothing moves if the wrist sits on the elbow or if the bend lies on the axis.
     */
    private static void alignPole(Vec3[] p, int end, Vec3 out) {
        Vec3 fromStart = p[end].subtract(p[1]);
        if (fromStart.lengthSqr() < EPS) {
            return;
        }
        Vec3 axis = fromStart.normalize();
        Vec3 sum = Vec3.ZERO;
        for (int i = 2; i < end; i++) {
            sum = sum.add(p[i].subtract(p[1]));
        }
        Vec3 current = sum.subtract(axis.scale(sum.dot(axis)));
        if (current.lengthSqr() < EPS) {
            return;
        }
        current = current.normalize();
        Vec3 desired = perpendicular(axis, out);
        double d = Math.clamp(current.dot(desired), -1, 1);
        double s = axis.dot(current.cross(desired));
        for (int i = 2; i < end; i++) {
            Vec3 v = p[i].subtract(p[1]);
            p[i] = p[1].add(v.scale(d)).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - d)));
        }
    }

    /**
     * Joint 0 keeps its configured rotation. For each later joint, the segment direction at the
     * reference angles is swung by the shortest rotation onto the solved direction, expressed in
     * parent space. `parent` is then rebuilt from the resulting Euler angles, so child joints use
     * the rotation that is actually stored.
     */
    private static double[][] angles(AppendageRig.Chain chain, Vec3[] p, AppendageRig.Pose previous, Vec3 out) {
        int n = chain.joints().size();
        double[][] result = new double[n][3];
        Quaternionf parent = new Quaternionf();
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                Vec3 r = chain.joints().getFirst().rotation();
                result[0] = new double[]{r.x, r.y, r.z};
                parent.mul(AppendageRig.rotation(r)).normalize();
                continue;
            }
            double[] r = reference(chain, previous, i);
            Quaternionf home = AppendageRig.rotation(new Vec3(r[0], r[1], r[2]));
            Vec3 from = AppendageRig.rotate(home, offset(chain, i)).normalize();
            Quaternionf inverseParent = new Quaternionf(parent).invert();
            Vec3 wanted = AppendageRig.rotate(inverseParent, p[i + 1].subtract(p[i])).normalize();
            Vec3 cross = from.cross(wanted);
            double sin = cross.length();
            double cos = Math.clamp(from.dot(wanted), -1, 1);
            // When the two directions are parallel, the axis is taken perpendicular to `from`,
            // toward the pole, so an exact reversal still turns in a predictable plane.
            Vec3 axis = sin > EPS ? cross.scale(1 / sin) : perpendicular(from, AppendageRig.rotate(inverseParent, out));
            double half = Math.atan2(sin, cos) / 2;
            double s = Math.sin(half);
            Quaternionf swing = new Quaternionf((float) (axis.x * s), (float) (axis.y * s), (float) (axis.z * s),
                    (float) Math.cos(half));
            Quaternionf local = swing.mul(home).normalize();
            result[i] = continuousEuler(local, r);
            parent.mul(AppendageRig.rotation(new Vec3(result[i][0], result[i][1], result[i][2]))).normalize();
        }
        return result;
    }

    /**
     * Shortest-path quaternion interpolation between two Euler angle triples, unwrapped near the start angles.
     */
    public static double[] blendAngles(double[] start, double[] goal, double goalWeight) {
        // The weight is clamped to 0..1, so 0 gives the start and 1 gives the goal, each expressed
        // in angles near `start`.
        Quaternionf q = AppendageRig.rotation(new Vec3(start[0], start[1], start[2]));
        q.slerp(AppendageRig.rotation(new Vec3(goal[0], goal[1], goal[2])), (float) Math.clamp(goalWeight, 0, 1));
        return continuousEuler(q, start);
    }

    /**
     * Reads x, y and z angles in degrees from the rotation-matrix terms. The terms are divided by
     * the squared norm, so a quaternion that is not quite unit length still works.
     */
    private static double[] continuousEuler(Quaternionf rotation, double[] previous) {
        double x = rotation.x(), y = rotation.y(), z = rotation.z(), w = rotation.w();
        double length = x * x + y * y + z * z + w * w;
        double m20 = 2 * (x * z - y * w) / length;
        double m21 = 2 * (y * z + x * w) / length;
        double m22 = 1 - 2 * (x * x + y * y) / length;
        double m10 = 2 * (x * y + z * w) / length;
        double m00 = 1 - 2 * (y * y + z * z) / length;
        double pitch = Math.atan2(-m20, Math.hypot(m00, m10));
        double[] a;
        // At pitch ±90° only a combination of x and z is determined. The change in that
        // combination is split evenly between x and z, measured from the previous values.
        if (Math.hypot(m00, m10) < 1.0E-7) {
            double m01 = 2 * (x * y - z * w) / length;
            double m11 = 1 - 2 * (x * x + z * z) / length;
            double sign = pitch >= 0 ? 1 : -1;
            double split = Math.toDegrees(Math.atan2(sign * m01, m11));
            double fixedDifference = previous[0] - sign * previous[2];
            double delta = unwrap(split, fixedDifference) - fixedDifference;
            a = new double[]{previous[0] + delta / 2, Math.toDegrees(pitch), previous[2] - sign * delta / 2};
        } else {
            a = new double[]{Math.toDegrees(Math.atan2(m21, m22)), Math.toDegrees(pitch), Math.toDegrees(Math.atan2(m10, m00))};
        }
        // `b` is the equivalent triple for the same rotation. Both triples are unwrapped toward
        // `previous` and the nearer one is used. Example: with previous (0, 0, 0), a = (180, 0,
        // 180) loses to b = (0, 180, 0), at squared distance 32400 against 64800.
        double[] b = {a[0] + 180, 180 - a[1], a[2] + 180};
        double da = 0, db = 0;
        for (int i = 0; i < 3; i++) {
            a[i] = unwrap(a[i], previous[i]);
            b[i] = unwrap(b[i], previous[i]);
            da += Math.pow(a[i] - previous[i], 2);
            db += Math.pow(b[i] - previous[i], 2);
        }
        return da <= db ? a : b;
    }

    private static double unwrap(double value, double previous) {
        // Example: a value of 350 with previous 0 becomes 350 + 360 × rint(−0.972) = −10.
        return value + 360 * Math.rint((previous - value) / 360);
    }

    private static double[] reference(AppendageRig.Chain chain, AppendageRig.Pose previous, int index) {
        // Previous angles are used only when there is one entry per joint and the entry holds
        // three finite values. Otherwise the chain's rest rotation is used.
        if (previous != null && previous.angles() != null && previous.angles().length == chain.joints().size()) {
            double[] r = previous.angles()[index];
            if (r != null && r.length == 3 && Double.isFinite(r[0]) && Double.isFinite(r[1]) && Double.isFinite(r[2])) {
                return r;
            }
        }
        Vec3 r = chain.joints().get(index).rotation();
        return new double[]{r.x, r.y, r.z};
    }

    private static boolean validPoints(AppendageRig.Pose pose, int size) {
        if (pose == null || pose.points() == null || pose.points().size() != size) {
            return false;
        }
        for (Vec3 point : pose.points()) {
            if (point == null || !Double.isFinite(point.lengthSqr())) {
                return false;
            }
        }
        return true;
    }

    private static Vec3 offset(AppendageRig.Chain chain, int joint) {
        // Gives the segment that leaves a joint: the next joint's offset, or the tip for the last
        // joint.
        return joint + 1 < chain.joints().size() ? chain.joints().get(joint + 1).offset() : chain.tip();
    }

    private static Vec3 perpendicular(Vec3 axis, Vec3 preferred) {
        // Removes the axis component from `preferred`. If nothing is left, +y is used instead, or
        // +x when the axis is close to vertical.
        Vec3 p = preferred.subtract(axis.scale(preferred.dot(axis)));
        if (p.lengthSqr() < EPS) {
            Vec3 alternate = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            p = alternate.subtract(axis.scale(alternate.dot(axis)));
        }
        return p.normalize();
    }

    private static Vec3 unit(Vec3 value, Vec3 fallback) {
        return value.lengthSqr() < EPS ? fallback : value.normalize();
    }

    private static Vec3 atLength(Vec3 from, Vec3 toward, double length, Vec3 fallback) {
        return from.add(unit(toward.subtract(from), fallback).scale(length));
    }

    private static void finite(Vec3 value) {
        if (value == null || !Double.isFinite(value.lengthSqr())) {
            throw new IllegalArgumentException("Non-finite vector");
        }
    }

    private static void validate(AppendageRig.Chain chain) {
        if (chain == null || chain.joints().size() < 2 || chain.joints().size() > 12) {
            throw new IllegalArgumentException("Expected 2..12 joints");
        }
        finite(chain.tip());
        for (AppendageRig.Joint joint : chain.joints()) {
            finite(joint.offset());
            finite(joint.rotation());
        }
    }
}

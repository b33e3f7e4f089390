/*
 * Computes, for any dressing panel and animation age, the pose it takes while a folded case tilts,
 * opens, rings the hands and spreads its panels over the arms, legs, torso and head of a model.
 * pose() picks one path per panel from its parent, source and role names. Each path is a chain of
 * timed blends built from progress() windows and mix(), and many end in resting() or bodyGrowth().
 * Shared landmarks are recomputed on every call from the root part's live child transforms:
 * casePoint() on the tilted case, the moving core(), each hand's cuff() and the arm feed rails().
 * There are no fields, so nothing is kept between calls, and parent() carries points from a limb's
 * space into the root frame.
 */
package net.fenvilia.client;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Mark 5 closing choreography: poses for each dressing panel from the folded case to its resting place on the body.
public final class Mark5ContactMotion {
    /**
     * Target transform for one panel at one moment: a center in the root frame, a rotation, a
     * scale relative to the panel's native mesh, and meshRest. meshRest is 0 in poses from
     * folded(), sized() and the shrunken case pose, and 1 in the others built here. anchored is
     * true only in poses from fedPlate(), the leg climb and bodyGrowth().
     */
    public record Pose(Vector3f center, Quaternionf rotation, Vector3f scale, float meshRest, boolean anchored) {
        /**
         * The four-argument form leaves anchored false, so every pose returned by mix() is
         * unanchored.
         */
        public Pose(Vector3f center, Quaternionf rotation, Vector3f scale, float meshRest) {
            this(center, rotation, scale, meshRest, false);
        }
    }

    /**
     * Ring around one hand: center and rotation place it, radius is its distance from the ring
     * axis, and span is its height along the ring's local Y.
     */
    private record Cuff(Vector3f center, Quaternionf rotation, float radius, float span) {}

    /**
     * Blend factor for the window [from, to] at the given age; every timed transition in this
     * class reads the same age clock through it.
     */
    private static float progress(double from, double to, double age) {
        return (float)Mark5DressingVisuals.ease(from, to, age);
    }

    /**
     * Callers apply this to offsets from rootPivot() before passing them to parent(), because
     * panel center and anchor data run y the other way from part space.
     */
    private static Vector3f flipY(Vector3f stored) {
        return new Vector3f(stored.x, -stored.y, stored.z);
    }

    /**
     * The composition applies X first, then Y, then Z to a local vector.
     */
    private static Quaternionf orientationOf(ModelPart part) {
        return new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
    }

    /**
     * Scales by the part's per-axis scale, rotates by its orientation, then offsets by its pivot;
     * the input is copied first. Example: a part at (5, 2, 0) with no rotation and scale 1 maps
     * (1, 10, 0) to (6, 12, 0).
     */
    private static Vector3f parent(ModelPart part, Vector3f local) {
        return orientationOf(part).transform(new Vector3f(local).mul(part.xScale, part.yScale, part.zScale)).add(part.x, part.y, part.z);
    }

    /// Pivot of each root part in stored model coordinates.
    private static Vector3f rootPivot(String parent) {
        // Any name other than the five listed, right_leg included, falls to the default pivot.
        // Example: a left_arm panel centered at (6, 20, 0) is (1, -2, 0) from its pivot, and (1,
        // 2, 0) after flipY().
        return switch (parent) {
        case "head", "body" -> new Vector3f(0.0F, 24.0F, 0.0F);
        case "left_arm" -> new Vector3f(5.0F, 22.0F, 0.0F);
        case "right_arm" -> new Vector3f(-5.0F, 22.0F, 0.0F);
        case "left_leg" -> new Vector3f(1.9F, 12.0F, 0.0F);
        default -> new Vector3f(-1.9F, 12.0F, 0.0F);
        };
    }

    /**
     * Turns a desired box size into a scale relative to rawSize(), with meshRest 0. Example:
     * rawSize (2, 1, 2) and measured (0.62, 0.28, 0.62) give scale (0.31, 0.28, 0.31).
     */
    private static Pose sized(Mark5DressingVisuals.Panel panel, Vector3f center, Quaternionf rotation, Vector3f measured) {
        Vector3f base = panel.rawSize();
        return new Pose(center, rotation, new Vector3f(measured).div(base), 0f);
    }

    /**
     * Fixed small box for panels in transit, whatever their final size.
     */
    private static Pose parcel(Mark5DressingVisuals.Panel panel, Vector3f center, Quaternionf rotation) {
        return sized(panel, center, rotation, new Vector3f(0.62F, 0.28F, 0.62F));
    }

    /**
     * Centers and scales lerp, rotations slerp, and meshRest blends linearly. Amount 0 gives
     * from's values and 1 gives to's. New objects are built, so neither input changes.
     */
    private static Pose mix(Pose from, Pose to, float amount) {
        return new Pose(
            new Vector3f(from.center).lerp(to.center, amount),
            new Quaternionf(from.rotation).slerp(to.rotation, amount),
            new Vector3f(from.scale).lerp(to.scale, amount),
            from.meshRest + (to.meshRest - from.meshRest) * amount);
    }

    /**
     * Places a point from the case's own frame (height up from its base) onto the tilted case
     * standing on the ground. The point is rotated about hinge height 4.45 by the current tilt.
     * The case is then lifted so its lowest corner is at height 0 and moved 6 units along -z, and
     * height is converted into y.
     */
    private static Vector3f casePoint(Vector3f source, double age) {
        float tilt = Mark5ReferenceMotion.tilt(age);
        Vector3f out = new Vector3f(source).sub(0f, 4.45F, 0f);
        new Quaternionf().rotationX(tilt).transform(out);
        // Lift the tilted case so its lowest corner rests on the ground.
        double lowestDelta = Double.POSITIVE_INFINITY;
        // Each term is one corner's height after the X rotation, cos·y − sin·z, for the four
        // corner combinations of y and z.
        for (float y : new float[] {0.17F, 9.895F})
            for (float z : new float[] {-1.94F, 1.865F})
                lowestDelta = Math.min(lowestDelta, Math.cos(tilt) * (y - 4.45) - Math.sin(tilt) * z);
        // Example with tilt 0: the minimum is 0.17 − 4.45 = −4.28, so the lift of 4.28 puts a
        // point at case height 0.17 at height 0.
        out.add(0f, (float)-lowestDelta, -6f);
        // Converts height to y = 24 − height, so the ground lands at y 24 and higher points get
        // smaller y.
        return new Vector3f(out.x, 24f - out.y, out.z);
    }

    /**
     * Mirroring y reverses the sense of a rotation about X, so the case orientation uses the
     * negated tilt to match casePoint().
     */
    private static Quaternionf caseQ(double age) {
        return new Quaternionf().rotationX(-Mark5ReferenceMotion.tilt(age));
    }

    /**
     * Pose inside the folded case. The position comes from fold(). The rotation is the case tilt
     * followed by the panel's stored Euler angles in degrees, with X and Z negated for the same y
     * mirroring and Y kept. The scale is the panel's own stored scale.
     */
    private static Pose folded(Mark5DressingVisuals.Panel panel, double age) {
        return new Pose(casePoint(panel.fold(), age),
            caseQ(age).rotateZYX((float)-Math.toRadians(panel.rotation().z),
                                 (float)Math.toRadians(panel.rotation().y),
                                 (float)-Math.toRadians(panel.rotation().x)),
            new Vector3f(panel.scale()), 0f);
    }

    /**
     * Integer after the last underscore of the name, so a suffix "_3" yields 3; a non-numeric
     * suffix makes parseInt throw NumberFormatException.
     */
    private static int index(Mark5DressingVisuals.Panel panel) {
        return Integer.parseInt(panel.name().substring(panel.name().lastIndexOf('_') + 1));
    }

    /**
     * arm(), leg() and left() classify only by the parent part's name, not by source or role.
     */
    private static boolean arm(Mark5DressingVisuals.Panel panel) {
        return panel.parent().endsWith("_arm");
    }

    private static boolean leg(Mark5DressingVisuals.Panel panel) {
        return panel.parent().endsWith("_leg");
    }

    private static boolean left(Mark5DressingVisuals.Panel panel) {
        return panel.parent().startsWith("left");
    }

    /**
     * Resolves only arm parts; leg parts are looked up by name where they are needed.
     */
    private static ModelPart limb(ModelPart root, boolean left) {
        return root.getChild(left ? "left_arm" : "right_arm");
    }

    /// Point on the case where the given hand grips it at pickup.
    public static Vector3f pickupGrip(boolean left) {
        // Fixed at age 1.12, the pickup moment, so later tilt changes do not move this grip point.
        return casePoint(new Vector3f(left ? 4.7F : -4.7F, 9.8F, 0f), 1.12);
    }

    /// Hand center in the model's stored coordinate frame.
    private static Vector3f hand(ModelPart root, boolean left) {
        // Point 10 units along the arm with a one-unit x offset signed by side, carried through
        // the arm's live pivot, rotation and scale.
        return parent(limb(root, left), new Vector3f(left ? 1f : -1f, 10f, 0f));
    }

    /**
     * Focal point that most paths converge on. Until 2.95 it is the case point at height 8.3,
     * frozen at the pickup tilt. Over 2.95–3.65 it follows the midpoint of the hands, moving from
     * +1.5 to −1.5 in y and to +1.08 in z. Over 3.65–3.85 it slides onto a fixed point of the body
     * part. Every call returns a new vector, so callers may mutate it.
     */
    private static Vector3f core(ModelPart root, double age) {
        Vector3f held = casePoint(new Vector3f(0f, 8.3F, 0f), 1.12);
        // The hand transforms are not read before 2.95.
        if (age < 2.95) return held;
        float close = progress(2.95, 3.65, age);
        Vector3f center = hand(root, true).add(hand(root, false)).mul(0.5F)
            .add(0f, 1.5F - 3.0F * close, 1.08F * close);
        Vector3f storedCore = parent(root.getChild("body"), new Vector3f(0f, 2.1F, -3.05F));
        return center.lerp(storedCore, progress(3.65, 3.85, age));
    }

    /**
     * open widens the ring over 1.12–1.95 from radius 0.45 and span 0.65 to 2.5 and 1.15.
     * seedBlend then trims them to 2.35 and 1.05 over 3.9–4.19. Meanwhile the center climbs from
     * the case side at height 6.7 to the pickup grip over 1.12–1.65, and the rotation turns toward
     * the arm over 1.12–1.8.
     */
    private static Cuff cuff(ModelPart root, boolean left, double age) {
        float open = progress(1.12, 1.95, age);
        float seedBlend = progress(3.9, 4.1917, age);
        float radius = 0.45F + 2.05F * open - 0.15F * seedBlend;
        float span = 0.65F + 0.5F * open - 0.1F * seedBlend;
        Vector3f origin = casePoint(new Vector3f(left ? 4.7F : -4.7F, 6.7F, 0f), age);
        Vector3f center = origin.lerp(pickupGrip(left), progress(1.12, 1.65, age));
        Quaternionf rotation = caseQ(age).slerp(Mark5DressingVisuals.armRotation(left, 2.2), progress(1.12, 1.8, age));
        // The rotation target above is armRotation evaluated at this same 2.2 handover age. Radius
        // and span keep following their timeline after the switch.
        if (age >= 2.2) {
            // From here on the cuff follows the actual hand.
            center = hand(root, left);
            rotation = orientationOf(limb(root, left));
        }
        return new Cuff(center, rotation, radius, span);
    }

    /**
     * Rotates by the cuff rotation, then adds its center. JOML's transform writes into the vector
     * passed in, so callers hand in fresh vectors.
     */
    private static Vector3f on(Cuff cuff, Vector3f local) {
        return new Quaternionf(cuff.rotation).transform(local).add(cuff.center);
    }

    /**
     * Box stretched between two points and centered at their midpoint, with its local Y turned
     * onto the from→to direction. Its height is the distance floored at 0.32, plus 0.25.
     * Coincident points keep the identity rotation. Example: (0,0,0) to (0,3,0) gives center
     * (0,1.5,0), no turn, and size (width, 3.25, depth).
     */
    private static Pose line(Mark5DressingVisuals.Panel panel, Vector3f from, Vector3f to, float width, float depth) {
        Vector3f axis = new Vector3f(to).sub(from);
        float length = Math.max(0.32F, axis.length());
        Quaternionf rotation = axis.lengthSquared() < 1.0E-6F ? new Quaternionf()
            : new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), axis.normalize());
        return sized(panel, new Vector3f(from).add(to).mul(0.5F), rotation, new Vector3f(width, length + 0.25F, depth));
    }

    /**
     * bulk is the product of the two larger extents, the area of the largest face. Example: extent
     * (2, 1.5, 0.5) gives 1.5 / 0.5 = 3 ≥ 2.05, so that chest panel qualifies. Any source
     * containing "reactor" qualifies regardless of size.
     */
    private static boolean coreVisible(Mark5DressingVisuals.Panel panel) {
        Vector3f extent = panel.worldExtent();
        float bulk = extent.x * extent.y * extent.z / Math.min(extent.x, Math.min(extent.y, extent.z));
        return panel.source().contains("reactor")
            || (panel.source().startsWith("mark5_chest_") && bulk >= 2.05F);
    }

    /**
     * Final pose on the owning part. The panel center is offset from that part's root pivot,
     * y-flipped and carried through parent(). The pose takes the part's rotation, scale 1 and
     * meshRest 1.
     */
    private static Pose resting(Mark5DressingVisuals.Panel panel, ModelPart root) {
        ModelPart source = root.getChild(panel.parent());
        return new Pose(parent(source, flipY(new Vector3f(panel.center()).sub(rootPivot(panel.parent())))),
            orientationOf(source), new Vector3f(1f), 1f);
    }

    /**
     * Same suffix parsing as index(), applied to the role; a role ending "_5" gives 5.
     */
    private static int roleIndex(Mark5DressingVisuals.Panel panel) {
        return Integer.parseInt(panel.role().substring(panel.role().lastIndexOf('_') + 1));
    }

    /// Blends a cuff piece from its contact pose onto its anchored place on the arm.
    private static Pose handClose(Mark5DressingVisuals.Panel panel, ModelPart root, double age, Pose contact) {
        // Until 6.0 the piece stays exactly on its cuff pose.
        if (age <= 6.0) return contact;
        ModelPart source = root.getChild(panel.parent());
        Vector3f measured = flipY(new Vector3f(panel.center()).sub(rootPivot(panel.parent())));
        // Hold the piece within the hand's bounds first, then release it to its resting position.
        Vector3f local = new Vector3f(Math.clamp(measured.x, -0.9F, 2.9F), Math.min(9.9F, measured.y),
            Math.clamp(measured.z, -1.9F, 1.9F));
        // The x window is mirrored for the right hand: [-2.9, 0.9] instead of [-0.9, 2.9].
        if (!left(panel)) local.x = Math.clamp(measured.x, -2.9F, 0.9F);
        // Over 8.0–8.6 the clamp is released and the point ends at the unclamped position.
        local.lerp(measured, progress(8.0, 8.6, age));
        Pose anchored = new Pose(parent(source, local), orientationOf(source), new Vector3f(1f), 1f);
        // The whole hand-off spans 6.0–8.6, so the clamp release falls in its last stretch.
        return mix(contact, anchored, progress(6.0, 8.6, age));
    }

    /// Feed path along one arm: core, then shoulder, elbow and fist.
    private static Vector3f[] rails(ModelPart root, boolean left, double age) {
        float side = left ? 1f : -1f;
        ModelPart arm = limb(root, left);
        // The 1.5 offset toward this arm's side is applied to the fresh vector from core().
        Vector3f core = core(root, age).add(side * 1.5F, 0f, 0f);
        Cuff cuff = cuff(root, left, age);
        // Wrist point on the ring at x = −side·radius, a fifth of the span up.
        Vector3f wrist = on(cuff, new Vector3f(-side * cuff.radius, cuff.span * 0.2F, 0f));
        Vector3f shoulder = parent(arm, new Vector3f(-side * 0.8F, 0.6F, -2.22F));
        Vector3f elbow = parent(arm, new Vector3f(-side * 0.8F, 5.0F, -2.22F));
        Vector3f fist = parent(arm, new Vector3f(side, 9.85F, -2.22F));
        // Before 3.6, start, bend and grip all sit on the wrist, so along() only travels
        // core→wrist. Over 3.6–3.9 they spread to the shoulder, elbow and fist at z −2.22 in arm
        // space.
        Vector3f start = new Vector3f(wrist).lerp(shoulder, progress(3.6, 3.9, age));
        Vector3f bend = new Vector3f(wrist).lerp(elbow, progress(3.6, 3.9, age));
        Vector3f grip = new Vector3f(wrist).lerp(fist, progress(3.6, 3.9, age));
        return new Vector3f[] {core, start, bend, grip};
    }

    /**
     * Walks the segments in order, subtracting each length until the remaining distance fits, then
     * interpolates inside that segment. Anything past the total clamps to the last point. A
     * zero-length segment is passed over unless the distance is used up exactly there, where the
     * guard avoids a division by zero. Example: lengths 2, 3 and 4 with distance 4 give the point
     * 2/3 of the way from rail[1] to rail[2].
     */
    private static Vector3f along(Vector3f[] rail, float distance) {
        for (int i = 0; i < 3; i++) {
            float length = rail[i].distance(rail[i + 1]);
            if (distance <= length) return new Vector3f(rail[i]).lerp(rail[i + 1], length < 1.0E-5 ? 0f : distance / length);
            distance -= length;
        }
        return new Vector3f(rail[3]);
    }

    /**
     * Applied as local Z, Y, then X turns in degrees after start. side mirrors roll and yaw but
     * not pitch. The phases run receipt to +0.35, +0.35 to +0.8, and +0.8 to +1.25.
     */
    private static Quaternionf plateTurn(Quaternionf start, float side, double age, double receipt, boolean large) {
        // Edge-on turn that resolves in three steps after arrival; large plates turn less.
        float a = progress(receipt, receipt + 0.35, age);
        float b = progress(receipt + 0.35, receipt + 0.8, age);
        float c = progress(receipt + 0.8, receipt + 1.25, age);
        // At all factors 0 the angles are 90°, 55° and 65°. At all factors 1 each cancels to zero
        // (90−65−33+8, 55−75+28−8, 65−77+18−6), leaving the start orientation.
        float roll = 90f + -65f * a + -33f * b + 8f * c;
        float yaw = 55f + -75f * a + 28f * b - 8f * c;
        float pitch = 65F + -77F * a + 18F * b - 6F * c;
        // Large plates follow the same curve at 32%, so the opening roll is 28.8° instead of 90°.
        float turnScale = large ? 0.32f : 1f;
        return new Quaternionf(start)
            .rotateZ((float)Math.toRadians(side * roll * turnScale))
            .rotateY((float)Math.toRadians(side * yaw * turnScale))
            .rotateX((float)Math.toRadians(pitch * turnScale));
    }

    /**
     * Moves an arm plate from the core up the feed rail, wraps it around the arm on a square
     * shell, then settles it on its contact anchor.
     */
    private static Pose fedPlate(Mark5DressingVisuals.Panel panel, ModelPart root, double age) {
        boolean left = left(panel);
        float side = left ? 1f : -1f;
        ModelPart arm = root.getChild(panel.parent());
        Vector3f[] rail = rails(root, left, age);
        Vector3f authored = flipY(new Vector3f(panel.contactAnchor()).sub(rootPivot(panel.parent())));
        // t is the anchor's fraction along the arm between rail heights 0.6 (shoulder) and 9.85
        // (fist), clamped to 0–1.
        float t = Math.clamp((authored.y - 0.6F) / 9.25F, 0f, 1f);
        // Travel covers the whole first segment, the second segment reaching full by t = 0.5, and
        // the third segment after that. Example: t = 0.75 gives the full second segment and half
        // of the third.
        float length = rail[0].distance(rail[1]) + rail[1].distance(rail[2]) * Math.min(1f, t * 2f)
            + rail[2].distance(rail[3]) * Math.max(0f, t * 2f - 1f);
        double branch = panel.start();
        // Plates lower on the arm set off earlier, 0.9 to 1.25 before start(). Example: start 6.0
        // with t = 0.75 gives receipt 4.8375.
        double receipt = branch - (0.9 + 0.35 * t);
        float climb = progress(receipt, branch, age);
        // Stagger the starting point along the first rail segment per panel.
        int bucket = Math.floorMod(panel.name().hashCode(), 5);
        // Buckets 0–4 map to 0.03, 0.06, 0.09, 0.12 and 0.15 of the first segment. String.hashCode
        // is fixed by the language, so the stagger is the same every run.
        float initialMeasured = 0.03F + (bucket / 4F) * 0.12F;
        // climb carries the plate from that staggered point to the full travel length between
        // receipt and start().
        Vector3f near = along(rail, rail[0].distance(rail[1]) * initialMeasured
            + (length - rail[0].distance(rail[1]) * initialMeasured) * climb);
        float plateSeat = progress(branch, branch + 0.35, age);
        // Sweep around the arm along the shortest angle and project onto a square shell around it.
        float startAngle = (float)Math.atan2(-2.22F, -side * 1.8F);
        float endAngle = (float)Math.atan2(authored.z, authored.x - side);
        // Wrapping the difference through atan2 keeps the sweep within −π..π, the shorter way
        // round.
        float signedSweep = (float)Math.atan2(Math.sin(endAngle - startAngle), Math.cos(endAngle - startAngle));
        float angle = startAngle + signedSweep * plateSeat;
        float ca = (float)Math.cos(angle), sa = (float)Math.sin(angle);
        // Dividing by the larger of |cos| and |sin| projects onto a square of half-width 2.02.
        // Example: at 45° both are about 0.707, so the radius is about 2.857 and the point is
        // (2.02, 2.02).
        float shellRadius = 2.02F / Math.max(Math.abs(ca), Math.abs(sa));
        // Height is clamped to −1.7..9.7 along the arm.
        Vector3f onShell = new Vector3f(side + ca * shellRadius, Math.clamp(authored.y, -1.7F, 9.7F), sa * shellRadius);
        // Over start()..+0.35 the plate leaves the rail for the shell.
        Vector3f inflight = new Vector3f(near).lerp(parent(arm, onShell), plateSeat);
        // onShell changes only after inflight has used it; the pull toward the anchor over
        // 11.4–12.6 reaches inflight through the next parent() call.
        onShell.lerp(authored, progress(11.4, 12.6, age));
        // Over +0.35..+1.25 after start(), the flight point is drawn onto the shell point.
        inflight.lerp(parent(arm, onShell), progress(branch + 0.35, branch + 1.25, age));
        // A plate counts as large if it is the limb's own piece, a forearm side piece, or if any
        // extent exceeds 5.
        boolean large = panel.source().equals(panel.parent()) || panel.source().contains("forearm_sides")
            || Math.max(panel.worldExtent().x, Math.max(panel.worldExtent().y, panel.worldExtent().z)) > 5f;
        Vector3f receipt3d = large ? new Vector3f(1.75F, 0.55F, 0.45F) : new Vector3f(1.25F, 0.44F, 0.35F);
        // The starting scale turns every plate into a fixed-size chip. Example: a small plate with
        // extent (2.5, 0.88, 0.7) starts at scale (0.5, 0.5, 0.5).
        Vector3f initialScale = receipt3d.div(new Vector3f(panel.worldExtent()));
        // 30% of the growth toward scale 1 happens during the climb and 70% while the plate seats.
        float shrink = 0.3F * progress(receipt, branch, age) + 0.7F * progress(branch + 0.35, branch + 1.25, age);
        Vector3f scale = new Vector3f(initialScale).lerp(new Vector3f(1f), shrink);
        // plateTurn is timed from start(), not from receipt.
        Quaternionf receiptRotation = plateTurn(orientationOf(arm), side, age, branch, large);
        if (age < receipt) {
            // Fan the waiting plates out slightly per panel.
            int cascade = Math.floorMod(panel.name().hashCode(), 7);
            // Fan turn on Z is side·(18 + (k−3)·5)° with k = hash mod 7, so 3° to 33°, then 55° on
            // Y.
            receiptRotation = new Quaternionf().rotateZ((float)Math.toRadians(side * (18 + (cascade - 3) * 5))).rotateY((float)Math.toRadians(55));
        } else {
            // The same fan turn is slerped into the plate turn over receipt..start(), so nothing
            // jumps at receipt.
            receiptRotation = new Quaternionf().rotateZ((float)Math.toRadians(side * (18 + (Math.floorMod(panel.name().hashCode(), 7) - 3) * 5))).rotateY((float)Math.toRadians(55)).slerp(receiptRotation, progress(receipt, branch, age));
        }
        return new Pose(inflight, receiptRotation, scale, 1f, true);
    }

    /**
     * Collar around each wrist. Over 1.35–2.2 it moves from the core onto the arm at hand level (y
     * 10) and grows from a 0.65-wide chip into a 3.8-wide ring. Over start()..end() it slides to
     * its authored height, loses a 3° Y twist and takes its native size.
     */
    private static Pose wristCollar(Mark5DressingVisuals.Panel panel, ModelPart root, double age) {
        boolean left = left(panel);
        ModelPart arm = limb(root, left);
        Vector3f authored = flipY(new Vector3f(panel.center()).sub(rootPivot(panel.parent())));
        cuff(root, left, age);
        float hold = progress(1.35, 2.2, age);
        float fit = progress(panel.start(), panel.end(), age);
        Vector3f armCollar = parent(arm, new Vector3f(authored.x, 10f + (authored.y - 10f) * fit, authored.z));
        Vector3f center = core(root, age).lerp(armCollar, hold);
        Quaternionf rotation = caseQ(age).slerp(orientationOf(arm), hold).rotateY((float)Math.toRadians((left ? 1 : -1) * 3 * (1f - fit)));
        Vector3f measured = new Vector3f(0.65F, 0.24F, 0.65F)
            .lerp(new Vector3f(3.8F, 0.35F, 3.8F), hold).lerp(new Vector3f(panel.rawSize()), fit);
        return sized(panel, center, rotation, measured);
    }

    /**
     * Sleeve panels ride the plate feed until 3.9, then grow in place on the arm over
     * start()..end().
     */
    private static Pose sleeveBase(Mark5DressingVisuals.Panel panel, ModelPart root, double age) {
        if (age < 3.9) return fedPlate(panel, root, age);
        ModelPart arm = root.getChild(panel.parent());
        Vector3f authored = flipY(new Vector3f(panel.center()).sub(rootPivot(panel.parent())));
        float fit = progress(panel.start(), panel.end(), age);
        // Thickness starts at 30% and length at 4.5% of native.
        Vector3f scale = new Vector3f(0.3F + 0.7F * fit, 0.045F + 0.955F * fit, 0.3F + 0.7F * fit);
        // Shift by half the missing height so the sleeve grows from one end.
        Vector3f center = new Vector3f(authored).add(0f, -panel.rawSize().y * (1f - scale.y) / 2f, 0f);
        // Example: height 4 at half scale moves the center by −1, so the low-y end stays at
        // authored.y − 2 while the sleeve extends toward +y.
        return new Pose(parent(arm, center), orientationOf(arm), scale, 1f);
    }

    /**
     * The first matching branch wins, so the order of these tests decides which path a panel
     * takes.
     */
    public static Pose pose(Mark5DressingVisuals.Panel panel, ModelPart root, double age) {
        // Every panel sits in the folded case up to the pickup at 1.12.
        if (age <= 1.12) return folded(panel, age);
        // From 12.6 only head panels and the spine backing keep a pose; every other panel returns
        // null.
        if (age >= 12.6 && !panel.parent().equals("head")
            && !panel.source().equals("mark5_back_spine_backing")) return null;
        // Head panels hand over to Mark5HelmetMotion from 15.5.
        if (panel.parent().equals("head") && age >= 15.5) return Mark5HelmetMotion.pose(panel, root, age);
        if (panel.source().equals("mark5_abdomen_mechanism")) {
            // The abdomen mechanism unfolds into a flat 4.48 × 4.56 board offset 3 in y from the
            // core over 1.12–1.95, then blends into bodyGrowth over 3.65–5.25.
            Pose first = sized(panel, new Vector3f(core(root, age)).add(0f, 3f, -0.15F), new Quaternionf(), new Vector3f(4.48F, 4.56F, 0.35F));
            Pose second = mix(folded(panel, age), first, progress(1.12, 1.95, age));
            return mix(second, bodyGrowth(panel, root, age, core(root, age)), progress(3.65, 5.25, age));
        }
        // The spine backing goes straight into bodyGrowth, which treats it as an underlay.
        if (panel.source().equals("mark5_back_spine_backing")) return bodyGrowth(panel, root, age, core(root, age));
        if (arm(panel)) {
            boolean left = left(panel);
            float side = left ? 1f : -1f;
            // Cuff computed once and shared by the arm branches below.
            Cuff cuff = cuff(root, left, age);
            if (panel.source().equals("mark5_wrist_left") || panel.source().equals("mark5_wrist_right"))
                return wristCollar(panel, root, age);
            if (panel.role().startsWith("contact_cuff_")) {
                // Eight cuff segments at 45° steps.
                float angle = (float)(roleIndex(panel) * Math.PI / 4.0);
                Vector3f offset = on(cuff, new Vector3f((float)Math.sin(angle) * cuff.radius, 0f, (float)Math.cos(angle) * cuff.radius));
                Quaternionf rotation = new Quaternionf(cuff.rotation).rotateY(angle);
                // 2·r·tan(π/8) is the side of a regular octagon with inradius r, plus 0.16.
                // Example: r 2.5 gives about 2.071 + 0.16 ≈ 2.231.
                Pose eightWay = sized(panel, offset, rotation,
                    new Vector3f((float)(2f * cuff.radius * Math.tan(Math.PI / 8f) + 0.16), cuff.span, 0.56F));
                return handClose(panel, root, age, eightWay);
            }
            if (panel.role().startsWith("contact_rim_")) {
                // substring(12) drops the 12-character "contact_rim_" prefix. Four rim pieces sit
                // at 45° + k·90°, raised to 43% of the span.
                float angle = (float)(Integer.parseInt(panel.role().substring(12)) * Math.PI / 2.0 + Math.PI / 4.0);
                Vector3f offset = on(cuff, new Vector3f((float)Math.sin(angle) * cuff.radius, cuff.span * 0.43F, (float)Math.cos(angle) * cuff.radius));
                Pose rimSeg = sized(panel, offset, new Quaternionf(cuff.rotation).rotateY(angle),
                    new Vector3f((float)(2f * cuff.radius * Math.tan(Math.PI / 8f) + 0.22), 0.48F, 0.68F));
                return handClose(panel, root, age, rimSeg);
            }
            if (panel.role().startsWith("contact_pad_")) {
                float angle = (float)(roleIndex(panel) * Math.PI / 2.0);
                // Pads thicken inward. The inner radius slides from r − 0.45 to 1.95 over 2.1–2.45
                // while the outer face stays at r + 0.1; thickness is floored at 0.5 and the
                // center sits midway. Example: r 2.5 at the end gives inner 1.95, thickness 0.65
                // and center 2.275.
                float measuredRadius = cuff.radius - 0.45F + (1.95F - (cuff.radius - 0.45F)) * progress(2.1, 2.45, age);
                float thickness = Math.max(0.5F, cuff.radius + 0.1F - measuredRadius);
                float center = cuff.radius + 0.1F - thickness / 2f;
                Vector3f offset = on(cuff, new Vector3f((float)Math.sin(angle) * center, 0f, (float)Math.cos(angle) * center));
                Pose segment = sized(panel, offset, new Quaternionf(cuff.rotation).rotateY(angle), new Vector3f(0.95F, Math.min(3f, cuff.span), thickness));
                return handClose(panel, root, age, segment);
            }
            if (panel.role().equals("contact_hand_detail"))
                return handClose(panel, root, age, parcel(panel, on(cuff, new Vector3f(0f, cuff.span * 0.2F, cuff.radius - 0.38F)), cuff.rotation));
            int order = index(panel);
            if (panel.source().equals(panel.parent()) && (order == 2 || order == 3 || order == 5)) {
                Vector3f[] rail = rails(root, left, age);
                // Suffixes 2, 3 and 5 become struts along core→shoulder, shoulder→elbow and
                // elbow→fist, the first thicker (1.05 vs 0.62), and settle on resting over
                // 10.7–12.6.
                int section = order == 2 ? 0 : order == 3 ? 1 : 2;
                Pose measured = line(panel, rail[section], rail[section + 1],
                    section == 0 ? 1.05F : 0.62F, section == 0 ? 1.05F : 0.62F);
                return mix(measured, resting(panel, root), progress(10.7, 12.6, age));
            }
            // Before 3.9, suffixes 1 and 4 are two links from core to wrist, split ±0.3 in z. Over
            // 3.6–3.9 the wrist end is pulled onto the core end, shrinking each link to the 0.32
            // minimum.
            if (panel.source().equals(panel.parent()) && (index(panel) == 1 || index(panel) == 4) && age < 3.9) {
                Vector3f wristSide = on(cuff, new Vector3f(-side * cuff.radius, cuff.span * 0.45F, 0f));
                Vector3f coreSide = core(root, age).add(side * 1.3F, 0f, index(panel) == 1 ? -0.3F : 0.3F);
                wristSide.lerp(coreSide, progress(3.6, 3.9, age));
                return line(panel, coreSide, wristSide, 0.58F, 0.6F);
            }
            // The limb's other own pieces, including 1 and 4 from 3.9, grow as sleeves; all
            // remaining arm panels ride the feed rail.
            if (panel.source().equals(panel.parent())) return sleeveBase(panel, root, age);
            return fedPlate(panel, root, age);
        }
        if (leg(panel)) {
            // Two leg struts stretch from the case down to the foot before the leg plates arrive.
            if (panel.source().equals(panel.parent()) && (index(panel) == 1 || index(panel) == 4) && age < 2.85) {
                float side = left(panel) ? 1f : -1f;
                // The two struts sit ±0.18 in z around 1.47.
                float z = 1.47F + (index(panel) == 1 ? -0.18F : 0.18F);
                Vector3f bottom = casePoint(new Vector3f(side * 1.5F, 0.2F, z), age);
                Vector3f top = casePoint(new Vector3f(side * 1.5F, 8.6F, z), age);
                if (age >= 1.12) {
                    // Foot point of the leg at y 11.7. The lower end drops to ground height 23.9
                    // and slides to that foot over 1.85–2.85.
                    Vector3f f = parent(root.getChild(panel.parent()), new Vector3f(0f, 11.7F, 0f));
                    Vector3f receiptTop = new Vector3f(f.x, 23.9F, f.z);
                    bottom.y = 23.9F;
                    bottom.lerp(receiptTop, progress(1.85, 2.85, age));
                    // The top starts 1.2 above the core height and falls onto the lower end over
                    // the same window, collapsing the strut at the foot.
                    top.set(bottom.x, core(root, age).y - 1.2F, bottom.z);
                    top.lerp(bottom, progress(1.85, 2.85, age));
                }
                return line(panel, bottom, top, 0.48F, 0.62F);
            }
            ModelPart leg = root.getChild(panel.parent());
            // Leg parcels wait at the case side at mid-height, move to the foot over 1.85–2.85,
            // and are held at y 23.72.
            Vector3f slot = casePoint(new Vector3f(left(panel) ? 4.6F : -4.6F, 4.45F, 0f), age);
            Vector3f groundAnchor = parent(leg, new Vector3f(0f, 11.7F, 0f));
            Vector3f receipt = slot.lerp(groundAnchor, progress(1.85, 2.85, age));
            receipt.y = 23.72F;
            // The leg's own suffix-0 piece is a broad 3.85 × 0.56 × 6.2 carrier at the foot,
            // settling on resting over 10.7–12.3.
            if (panel.source().equals(panel.parent()) && index(panel) == 0) {
                Pose carrier = sized(panel, receipt, new Quaternionf(), new Vector3f(3.85F, 0.56F, 6.2F));
                return mix(carrier, resting(panel, root), progress(10.7, 12.3, age));
            }
            Pose measured = parcel(panel, receipt, new Quaternionf());
            if (panel.role().equals("back_wing") && age < 2.85) {
                if (age <= 1.12) return folded(panel, age);
                // Fold the wing down to the ground, then slide it into the parcel.
                float open = progress(1.12, 1.85, age);
                float seat = progress(1.85, 2.85, age);
                Vector3f hingeRow = casePoint(panel.fold(), age);
                // The wing lands flat at ground height 23.82 and z −4.53, keeping its folded x.
                Vector3f target = new Vector3f(panel.fold().x, 23.82F, -4.53F);
                Vector3f hinge = new Vector3f(hingeRow).lerp(target, open);
                // The wing turns up to 90° about X as it opens.
                Quaternionf rotation = caseQ(age).rotateX((float)(Math.PI / 2.0 * open));
                Pose shell = sized(panel, hinge, rotation, new Vector3f(6.16F, 2.8F, 0.34F));
                return mix(shell, measured, seat);
            }
            // Other leg pieces wait as parcels at the foot until 2.85.
            if (age < 2.85) return measured;
            // Climb up the leg from the foot, spread into the leg's bounds, then settle on the anchor.
            Vector3f thigh = flipY(new Vector3f(panel.contactAnchor()).sub(rootPivot(panel.parent())));
            double arrival = panel.start();
            float admit = progress(arrival, arrival + 1.25, age);
            // The climb window stays at least 0.01 wide even when start() is at or before 2.86.
            float climb = progress(2.85, Math.max(2.86, arrival), age);
            // The path runs up the leg axis from the foot (11.7) to the anchor's clamped height.
            Vector3f clearRoad = new Vector3f(0f, 11.7F + (Math.clamp(thigh.y, 0.1F, 11.7F) - 11.7F) * climb, 0f);
            // Anchor clamped into the leg's ±1.72 footprint and its 0.1–11.7 height.
            Vector3f low = new Vector3f(Math.clamp(thigh.x, -1.72F, 1.72F), Math.clamp(thigh.y, 0.1F, 11.7F), Math.clamp(thigh.z, -1.72F, 1.72F));
            // admit moves the plate off the axis into the footprint. The exact anchor is only
            // reached over 11.4–12.6, and only as far as admit allows.
            Vector3f local = new Vector3f(clearRoad).lerp(low, admit).lerp(thigh, progress(11.4, 12.6, age) * admit);
            Pose spread = parcel(panel, parent(leg, local), orientationOf(leg));
            Quaternionf turn = plateTurn(orientationOf(leg), left(panel) ? 1f : -1f, age, arrival, Math.max(panel.worldExtent().x, panel.worldExtent().y) > 5f);
            // Scale grows from parcel size to native with admit.
            return new Pose(spread.center, turn,
                new Vector3f(spread.scale).lerp(new Vector3f(1f), admit), 1f, true);
        }
        if (panel.parent().equals("head")) {
            if (age < 1.12) return parcel(panel, casePoint(new Vector3f(0f, 4.6F, 0f), age), caseQ(age));
            // Head panels leave the core for the front of the head at z −3 over 3.85–4.05, then go
            // to z 3.95 over 4.05–4.5; x follows stow().x clamped to ±3.7.
            Vector3f snapDock = core(root, age);
            // Move from the core to the front of the head, then around to the nape.
            ModelPart head = root.getChild("head");
            Vector3f chestDock = parent(head, new Vector3f(Math.clamp(panel.stow().x, -3.7F, 3.7F), -0.1F, -3.0F));
            Vector3f reversal = parent(head, new Vector3f(Math.clamp(panel.stow().x, -3.7F, 3.7F), -0.1F, 3.95F));
            snapDock.lerp(chestDock, progress(3.85, 4.05, age));
            snapDock.lerp(reversal, progress(4.05, 4.5, age));
            // storedView rises to 0.24, lowering the exponent to 0.76 and pulling each stow scale
            // toward 1. Example: 0.25 becomes 0.25^0.76 ≈ 0.349.
            float storedView = 0.24f * progress(panel.packetEnd(), panel.start(), age);
            Vector3f demagnifiedStowScale = new Vector3f(
                (float)Math.pow(panel.stowScale().x, 1f - storedView),
                (float)Math.pow(panel.stowScale().y, 1f - storedView),
                (float)Math.pow(panel.stowScale().z, 1f - storedView));
            return new Pose(snapDock, orientationOf(root.getChild("head")), demagnifiedStowScale, 1f);
        }
        // From 3.6 the waist travels from a point beside the core to its body spot over
        // 3.6..start(), then grows from 35%/30% to full size over start()..end().
        if (panel.source().equals("mark5_waist") && age >= 3.6) {
            ModelPart body = root.getChild("body");
            Vector3f measured = flipY(new Vector3f(panel.center()).sub(rootPivot("body")));
            float note = progress(3.6, panel.start(), age);
            float notched = progress(panel.start(), panel.end(), age);
            Vector3f intake = new Vector3f(core(root, age)).add(0f, 2.2F, 1.65F);
            Vector3f armature = intake.lerp(parent(body, measured), note);
            Vector3f scale = new Vector3f(0.35F + 0.65F * notched, 0.3F + 0.7F * notched, 0.35F + 0.65F * notched);
            return new Pose(armature, orientationOf(body), scale, 1f);
        }
        Vector3f core = core(root, age);
        // Spine ties: gather from their case rows into the core, then grow onto the body.
        if (panel.source().equals("mark5_back_spine_0") || panel.source().equals("mark5_back_spine_3") || panel.source().equals("mark5_back_spine_6")) {
            // Row height is 8.3, 4.45 or 1.7 by source, minus 0.65 per name suffix. Example:
            // suffix 2 on spine_3 gives 3.15.
            float row = (panel.source().endsWith("_0") ? 8.3F : panel.source().endsWith("_3") ? 4.45F : 1.7F) - index(panel) * 0.65F;
            Vector3f intake = casePoint(new Vector3f(0f, row, 0f), age);
            // Lower rows enter further from the core in y, 0.32 per unit of row drop.
            Vector3f compactEntry = new Vector3f(core).add(0f, (8.3F - row) * 0.32F, 0f);
            intake.lerp(compactEntry, progress(1.12, 2.05, age));
            // bridge pushes the tie 1.8 in z and thins its depth from 4.2 to 1.2 over 1.6–2.05.
            float bridge = progress(1.6, 2.05, age);
            intake.z += 1.8F * bridge;
            Pose receipt = sized(panel, intake, caseQ(age), new Vector3f(7.6F, 1.0F, 4.2F - 3.0F * bridge));
            return mix(receipt, bodyGrowth(panel, root, age, core), progress(4.8, 5.4, age));
        }
        if (panel.source().equals("body")) {
            Vector3f base = casePoint(new Vector3f(0f, 0.4F, 0f), age);
            base.lerp(new Vector3f(core).add(0f, 3.1F, 0f), progress(2.45, 2.95, age));
            Vector3f top = new Vector3f(core).add(0f, -2.8F, 0f);
            top.z += 1.8F * progress(1.12, 2.75, age);
            base.z += 1.8F * progress(1.12, 2.75, age);
            line(panel, top, base, 1.3F, 1.2F);
            // The body piece unfolds into a 6.7 × 6 × 1.8 carrier offset 1.9 in z from the core
            // over 1.12–1.95, and lands on resting over 3.65–4.8.
            Pose carrier = sized(panel, new Vector3f(core).add(0f, 2f, 1.9F), new Quaternionf(), new Vector3f(6.7F, 6f, 1.8F));
            Pose spine = mix(folded(panel, age), carrier, progress(1.12, 1.95, age));
            return mix(spine, resting(panel, root), progress(3.65, 4.8, age));
        }
        if (age <= 1.12) return folded(panel, age);
        if (coreVisible(panel)) {
            // Core-visible panels form a shrunken copy of their final layout around the core.
            // Their y-flipped offset from (0, 21.9, −3) and their scale share the factors (0.92,
            // 0.8, 0.8), so spacing stays proportional.
            Vector3f offset = flipY(new Vector3f(panel.center()).sub(0f, 21.9F, -3f)).mul(0.92F, 0.8F, 0.8F);
            Pose internal = new Pose(new Vector3f(core).add(offset), new Quaternionf(), new Vector3f(0.92F, 0.8F, 0.8F), 1f);
            Pose build = mix(folded(panel, age), internal, progress(1.12, 2.15, age));
            // They snap to resting over the short 3.6–3.9 window.
            return mix(build, resting(panel, root), progress(3.6, 3.9, age));
        }
        if (panel.role().equals("front_wing") || panel.role().equals("back_wing")) {
            // Side comes from the folded x position, not from the parent name.
            float side = panel.fold().x < 0f ? -1f : 1f;
            float close = progress(1.12, 2.05, age);
            // Swing each wing about a shared hinge that moves toward the core while it folds in.
            Vector3f parallelHinge = new Vector3f(
                side * 1.5F,
                (4.45F - panel.fold().y) * (1f - 0.72f * close),
                panel.fold().z * (1f - close) + 3.2F * close);
            // Opening swings up to 65° about Y over 1.12–1.85, mirrored by side.
            Quaternionf opening = new Quaternionf().rotationY((float)Math.toRadians(side * 65F * progress(1.12, 1.85, age)));
            // The wing's reach from the hinge at x = side·1.5 halves as it closes.
            Vector3f localPanel = new Vector3f(panel.fold().x - side * 1.5F, 0f, 0f).mul(1f - 0.5f * close);
            opening.transform(localPanel);
            Vector3f wingContact = casePoint(new Vector3f(0f, 4.45F, 0f), age)
                .lerp(core, progress(1.12, 2.05, age)).add(parallelHinge).add(localPanel);
            // The box shrinks to half width and 65% height while closing; bodyGrowth takes over
            // during 3.65–4.15.
            Pose started = sized(panel, wingContact, opening,
                new Vector3f(6.16F * (1f - 0.5f * close), 2.8F * (1f - 0.35f * close), 0.36F));
            return mix(started, bodyGrowth(panel, root, age, core), progress(3.65, 4.15, age));
        }
        if (age < 4.15) {
            float close = progress(1.12, 2.05, age);
            float scale = 1f - 0.45f * close;
            // The remaining body panels keep their layout relative to the case point at height
            // 8.3, the core's pickup spot. They are shrunk by up to 45%, flattened to ±0.6 in z
            // and carried by the moving core.
            Vector3f local = casePoint(panel.fold(), age).sub(casePoint(new Vector3f(0f, 8.3F, 0f), age)).mul(scale);
            local.z = Math.clamp(local.z, -0.6F, 0.6F);
            Pose started = new Pose(new Vector3f(core).add(local), caseQ(age), new Vector3f(panel.scale()).mul(scale), 0f);
            return mix(started, bodyGrowth(panel, root, age, core), progress(3.65, 4.15, age));
        }
        // From 4.15 every remaining body panel follows bodyGrowth alone.
        return bodyGrowth(panel, root, age, core);
    }

    /**
     * Shared settling path onto the body: a staging lane beside the core, a sweep around a torso
     * box, then the anchor, with the grow-and-turn at arrival.
     */
    private static Pose bodyGrowth(Mark5DressingVisuals.Panel panel, ModelPart root, double age, Vector3f core) {
        ModelPart body = root.getChild("body");
        Vector3f measured = flipY(new Vector3f(panel.contactAnchor()).sub(rootPivot("body")));
        // arrival is never before 4.0, so the 3.9..arrival sweep window is always positive.
        double arrival = Math.max(4.0, panel.start());
        float startup = progress(arrival, arrival + 1.25, age);
        // These three underlay sources skip the plate turn and regrow on a fixed 3.65–4.9 window.
        boolean requestedUnderlay = panel.source().equals("mark5_abdomen_mechanism")
            || panel.source().equals("mark5_back_upper_mechanism")
            || panel.source().equals("mark5_back_spine_backing");
        float side = measured.x < 0f ? -1f : 1f;
        boolean rear = measured.z > 0f;
        // Staging position beside the core, offset toward the panel's side.
        Vector3f lane = new Vector3f(core)
            .add(Math.clamp(measured.x * 0.65F, -3.2F, 3.2F), Math.clamp(measured.y - 3.0F, -2.2F, 2.2F),
                Math.clamp(measured.z * 0.2F + 1.65F, 1.0F, 2.3F));
        // Sweep around the torso along the shortest angle, projected onto a box around the body.
        double startAngle = Math.atan2(-2.02, side * 0.8);
        double targetAngle = Math.atan2(measured.z, measured.x);
        double sweep = Math.atan2(Math.sin(targetAngle - startAngle), Math.cos(targetAngle - startAngle));
        float rotateFirst = progress(3.9, arrival, age);
        double angle = startAngle + sweep * rotateFirst;
        float ca = (float)Math.cos(angle), sa = (float)Math.sin(angle);
        // A rectangle with half-widths 4.02 in x and 2.02 in z; the 1e-5 floor keeps the divisions
        // finite on the axes. Example: angle 0 gives 4.02 and angle π/2 gives 2.02.
        float rotaryRadius = Math.min(4.02F / Math.max(1e-5F, Math.abs(ca)), 2.02F / Math.max(1e-5F, Math.abs(sa)));
        // Height starts at 2 and follows the sweep toward the anchor's clamped height.
        Vector3f rotatedRoute = new Vector3f(ca * rotaryRadius,
            2F + (Math.clamp(measured.y, 0.1F, 11.7F) - 2F) * rotateFirst,
            sa * rotaryRadius);
        // The pelvis route is held at y 11.
        if (panel.source().equals("mark5_pelvis")) rotatedRoute.y = 11f;
        // Over arrival+0.65..+1.25 the route leaves the box for the exact anchor.
        rotatedRoute.lerp(measured, progress(arrival + 0.65, arrival + 1.25, age));
        // Over 3.6–4.15 the panel moves from the staging lane onto the route.
        Vector3f armature = lane.lerp(parent(body, rotatedRoute), progress(3.6, 4.15, age));
        // Front abdomen panels (z < 0) that are not underlays shift +0.15 in z during 4.5–5.0 and
        // return over 7.2–8.4.
        boolean overlay = !requestedUnderlay && panel.source().startsWith("mark5_abdomen_")
            && measured.z < 0f;
        if (overlay) armature.z += 0.15F * progress(4.5, 5.0, age) * (1f - progress(7.2, 8.4, age));
        if (panel.source().equals("mark5_back_spine_4")) armature.z -= 0.25F * progress(11.4, 12.6, age);
        // Start at a reduced size and grow back to the native mesh size.
        Vector3f extent = panel.worldExtent();
        // The receipt size is 65–68% of the extent, with floors of 0.8, 0.65 and 0.2. Example:
        // extent (4, 2, 0.2) gives (2.72, 1.3, 0.2).
        Vector3f receipt = new Vector3f(Math.max(0.8F, extent.x * 0.68F), Math.max(0.65F, extent.y * 0.65F), Math.max(0.2F, extent.z * 0.65F));
        Pose measuredReceipt = sized(panel, armature, orientationOf(body), receipt);
        Quaternionf turn = plateTurn(orientationOf(body), side, age, arrival, Math.max(extent.x, extent.y) > 5f);
        float restore = requestedUnderlay ? progress(3.65, 4.9, age) : startup;
        Vector3f growth = new Vector3f(measuredReceipt.scale).lerp(new Vector3f(1f), restore);
        Quaternionf finalOrientation = requestedUnderlay ? orientationOf(body) : turn;
        return new Pose(armature, finalOrientation, growth, 1f, true);
    }

    /**
     * The private constructor blocks instantiation from outside the class; all members are static.
     */
    private Mark5ContactMotion() {}
}

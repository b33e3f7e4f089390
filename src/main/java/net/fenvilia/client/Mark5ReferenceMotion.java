/*
 * Animates armour panels for a dressing sequence as a function of time, writing angles, offsets
 * and scales straight into the ModelPart tree given to pose. Each panel first rides a tilting,
 * opening case (carrier and caseRotation), then, as travel rises, is carried to its stowed spot on
 * its parent part, then moves outward along a route to its attached spot. Positions are built in a
 * y-up panel space and mapped into y-down model space through convert and rootPivot. pose must run
 * every frame, because it resets every part before layering parent motion, then a contact pose or
 * the case path, and finally the plate wobble from seatPlate.
 */
package net.fenvilia.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.threetag.palladium.client.util.ModelUtil;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Mark5ReferenceMotion {
    /**
     * Narrows Mark5DressingVisuals.ease to float; every time window in this class is read through
     * this helper.
     */
    private static float eased(double start, double end, double time) { return (float) Mark5DressingVisuals.ease(start, end, time); }

    /**
     * Negates y only; panel data is y-up while model parts are y-down, so each panel-space vector
     * passes through here before touching a ModelPart.
     */
    private static Vector3f convert(Vector3f value) { return new Vector3f(value.x, -value.y, value.z); }

    /**
     * Panel-space pivot of each parent limb, subtracted from panel points to make them
     * parent-relative. The default arm serves right_leg and also any unrecognised parent name.
     */
    private static Vector3f rootPivot(String parent) {
        return switch (parent) {
            case "head", "body" -> new Vector3f(0.0F, 24.0F, 0.0F);
            case "left_arm" -> new Vector3f(5.0F, 22.0F, 0.0F);
            case "right_arm" -> new Vector3f(-5.0F, 22.0F, 0.0F);
            case "left_leg" -> new Vector3f(1.9F, 12.0F, 0.0F);
            default -> new Vector3f(-1.9F, 12.0F, 0.0F);
        };
    }

    /**
     * Builds the quaternion from Euler angles in Z·Y·X order, matching how ModelPart applies its
     * xRot, yRot and zRot.
     */
    private static Quaternionf rotation(ModelPart part) { return new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot); }
    private static Quaternionf rotation(PartPose pose) { return new Quaternionf().rotationZYX(pose.zRot(), pose.yRot(), pose.xRot()); }

    /**
     * Writes all three Euler angles at once, so any earlier rotation on the part is fully
     * replaced.
     */
    private static void setRotation(ModelPart part, Quaternionf rotation) {
        Vector3f angles = Mark5DressingVisuals.stableAngles(rotation);
        part.xRot = angles.x;
        part.yRot = angles.y;
        part.zRot = angles.z;
    }

    /**
     * Interpolates each component geometrically, in log space. For example, 0.25 to 1.0 at amount
     * 0.5 gives 0.5 rather than the linear 0.625. Components must be positive: a zero gives 0 or
     * NaN, and a negative gives NaN.
     */
    private static Vector3f mixScale(Vector3f from, Vector3f to, float amount) {
        return new Vector3f(
                (float) Math.exp(Math.log(from.x) * (1.0F - amount) + Math.log(to.x) * amount),
                (float) Math.exp(Math.log(from.y) * (1.0F - amount) + Math.log(to.y) * amount),
                (float) Math.exp(Math.log(from.z) * (1.0F - amount) + Math.log(to.z) * amount));
    }

    /**
     * Where the ease reads 0 the case lies at −π/2 about X, and where it reads 1 it stands upright
     * at 0.
     */
    public static float tilt(double time) { return (float) (-Math.PI / 2.0 * (1.0F - eased(0.65, 1.12, time))); }

    /**
     * Staggers the nested spread by bank. For example, bank 0 eases over 1.12–2.8, while bank 3
     * eases over 1.72–3.25.
     */
    private static float prepare(Mark5DressingVisuals.Panel panel, double time) {
        return eased(1.12 + 0.2 * bank(panel), 2.8 + 0.15 * bank(panel), time);
    }

    /**
     * Groups panels by parent: arms 0, body 1, legs 2, and head or anything else 3.
     */
    private static int bank(Mark5DressingVisuals.Panel panel) {
        return switch (panel.parent()) {
            case "body" -> 1; case "left_arm", "right_arm" -> 0;
            case "left_leg", "right_leg" -> 2; default -> 3;
        };
    }

    /**
     * A center x of exactly 0 counts as the +1 side.
     */
    private static float side(Mark5DressingVisuals.Panel panel) { return panel.center().x < 0.0F ? -1.0F : 1.0F; }

    /**
     * Position of a panel while it travels with the case, before it is attached to its parent part.
     */
    public static Vector3f carrier(Mark5DressingVisuals.Panel panel, double time) {
        // The 4.45 drop matches the 4.45 used in the floor test below, so both measure from the
        // same case origin.
        Vector3f point = new Vector3f(panel.fold()).sub(0.0F, 4.45F, 0.0F);
        float open = eased(1.1, 1.7, time);
        float wingRoll = 0.0F;
        float nested = prepare(panel, time);
        // Nested panels spread out of the pack by a bank-specific offset, scaled by the staggered
        // prepare progress.
        if (panel.role().equals("nested")) {
            switch (bank(panel)) {
                case 0 -> point.add(side(panel) * 2.50F * nested,
                        1.40F * nested,
                        -1.80F * nested);
                case 1 -> point.add(side(panel) * 0.80F * nested,
                        0.50F * nested,
                        (panel.center().z > 0.0F ? 2.20F : -1.30F) * nested);
                case 2 -> point.add(side(panel) * 1.10F * nested,
                        -1.10F * nested,
                        1.40F * nested);
                default -> point.add(side(panel) * 1.90F * nested,
                        2.10F * nested,
                        2.70F * nested);
            }
        }
        // Wing panels swing about their hinge as the case opens.
        if (panel.role().equals("front_wing") || panel.role().equals("back_wing")) {
            // With fold.x at 0, xSign is 0, so the wing gets no roll and its pivot sits at the
            // origin.
            float xSign = Math.signum(panel.fold().x);
            float front = panel.role().equals("front_wing") ? -xSign : xSign;
            wingRoll = (float) Math.toRadians(front * 53.0F * open);
            // The hinge lies at x = ±7.64 on the panel's own side. The point is moved into hinge
            // space, rotated about Y and moved back.
            Vector3f pivot = new Vector3f(xSign * 7.64F, 0.0F, 0.0F);
            new Quaternionf().rotationY(wingRoll).transform(point.sub(pivot));
            point.add(pivot);
        }

        // Between 1.2 and 2.8 every panel is pulled toward a compact bank-specific point derived
        // from its attached center.
        float stow = eased(1.2, 2.8, time);
        Vector3f centralized = switch (bank(panel)) {
            case 0 -> new Vector3f(side(panel) * 5.0F + (panel.center().x - rootPivot(panel.parent()).x) * 0.80F,
                    1.5F + (panel.center().y - 17.5F) * 0.25F, panel.center().z * 0.80F);
            case 1 -> new Vector3f(panel.center().x * 0.92F,
                    (panel.center().y - 21.5F) * 0.35F, panel.center().z * 0.92F);
            case 2 -> new Vector3f(panel.center().x * 0.80F,
                    -3.5F + panel.center().y * 0.05F, panel.center().z * 0.65F);
            default -> new Vector3f(panel.center().x * 0.25F,
                    1.0F + (panel.center().y - 29.0F) * 0.10F, 1.6F + panel.center().z * 0.12F);
        };
        point.lerp(centralized, stow);

        // The tilt is applied after stowing, so the compact pack and the open case both tilt as
        // one body.
        float xAngle = tilt(time);
        new Quaternionf().rotationX(xAngle).transform(point);
        // Finds the lowest tilted corner of the case box, with y in {0.19, 9.895} and z in {−1.94,
        // 1.845}, using the same y′ = cos·y − sin·z that rotationX applies. At tilt 0 the floor is
        // 0.19 − 4.45 = −4.26, so the point is lifted by 4.26.
        double floor = Double.POSITIVE_INFINITY;
        for (float y : new float[]{0.19F, 9.895F}) {
            for (float z : new float[]{-1.94F, 1.845F}) {
                floor = Math.min(floor, Math.cos(xAngle) * (y - 4.45) - Math.sin(xAngle) * z);
            }
        }
        // Rest the tilted case on the ground, then lift it up to the body (legs stay low).
        float settle = bank(panel) == 2 ? 0.0F : eased(2.95, 3.6, time);
        // Blends from resting on the ground (−floor) to a height of 21.5, and in z from −6.0 to
        // −3.75. Leg panels keep settle at 0 and stay on the ground.
        point.add(0.0F, (float) (-floor * (1.0F - settle) + 21.5 * settle), -6.0F + 2.25F * settle);
        return point;
    }

    /**
     * Gives the panel's orientation while it rides the case. The tilt is negated here because y is
     * mirrored in model space, which reverses a rotation about X. Wing roll reuses carrier's ±53°
     * so the panel turns with its path. Nested non-body panels also yaw by 18° (legs) or 32°. All
     * of this fades into the bare tilt as the 1.2–2.8 stow ease completes.
     */
    private static Quaternionf caseRotation(Mark5DressingVisuals.Panel panel, double time) {
        float xSign = Math.signum(panel.fold().x), open = eased(1.1, 1.7, time);
        float roll = panel.role().equals("front_wing") ? -xSign * 53.0F * open :
                panel.role().equals("back_wing") ? xSign * 53.0F * open : 0.0F;
        Quaternionf q = new Quaternionf().rotationX(-tilt(time)).rotateY((float) Math.toRadians(roll))
                .rotateZ((float) -Math.toRadians(panel.rotation().z));
        if (panel.role().equals("nested") && !panel.parent().equals("body")) {
            int index = bank(panel);
            q.rotateY((float) Math.toRadians(side(panel) * (index == 2 ? 18 : 32) * prepare(panel, time)));
        }
        return q.slerp(new Quaternionf().rotationX(-tilt(time)), eased(1.2, 2.8, time));
    }

    /**
     * center is in panel space: pose subtracts rootPivot from it and converts it, just as it does
     * with panel.center().
     */
    public record MaskPose(Vector3f center, Quaternionf modelRotation, Vector3f scale) {}

    /**
     * Reads only the panel's faceMask flag.
     */
    public static boolean mask(Mark5DressingVisuals.Panel panel) {
        return panel.faceMask();
    }

    /**
     * Delegates entirely to Mark5AuthoredMask.
     */
    public static MaskPose maskPose(Mark5DressingVisuals.Panel panel, float openAmount) {
        return Mark5AuthoredMask.pose(panel, openAmount);
    }

    /** Small non-head plates get a settling wobble after they have been released. */
    private static void seatPlate(Mark5DressingVisuals.Panel panel, ModelPart group,
                                  ModelPart mesh, double time) {
        // thickness is volume divided by the smallest extent, which is the product of the two
        // larger extents.
        Vector3f extent = panel.worldExtent();
        float thickness = extent.x * extent.y * extent.z / Math.min(extent.x, Math.min(extent.y, extent.z));
        // Only small non-head plates qualify. For example, extents (1, 2, 3) give max 3, thickness
        // 6 and volume 6, so such a plate wobbles.
        boolean disconnected = !panel.parent().equals("head") && !(Math.max(extent.x, Math.max(extent.y, extent.z)) >= 6.5)
                && !(thickness >= 10.0F) && !(extent.x * extent.y * extent.z >= 12.0F);
        if (!disconnected || time <= panel.end()) return;

        // floorMod keeps the 0–7 stagger non-negative even when hashCode is negative.
        int salt = Math.floorMod(panel.name().hashCode(), 8);
        double settleStart = panel.end() + 0.05;
        double horizontalEnd = settleStart + 0.65;
        // Each phase starts after the previous one plus a gap, but never before its own salted
        // floor. With end 5 and salt 3: settle starts at 5.05, overshoot at 9.66, left probe at
        // 11.86, rise at 13.76, return at 16.1 and recenter at 17.8.
        double overshootStart = Math.max(horizontalEnd + 0.2, 9.3 + salt * 0.12);
        double leftProbe = Math.max(overshootStart + 1.0, 11.5 + salt * 0.12);
        double riseStart = Math.max(leftProbe + 1.0, 13.4 + salt * 0.12);
        double returnStart = Math.max(riseStart + 1.0, 15.8 + salt * 0.10);
        double recenterStart = 17.5 + salt * 0.10;
        float settle = eased(settleStart, horizontalEnd, time);
        float overshoot = eased(overshootStart, overshootStart + 0.8, time);
        float leftProbeRamp = eased(leftProbe, leftProbe + 0.8, time);
        float rise = eased(riseStart, riseStart + 0.9, time);
        float returnMotion = eased(returnStart, returnStart + 0.8, time);
        float recenter = eased(recenterStart, 19.35, time);
        float side = side(panel);
        // For each axis the weights sum to zero (7−11+8−6+3−1 = 0, and likewise for Y and X), so
        // the wobble ends at no rotation once every ease reaches 1.
        float degrees = 7.0F * settle - 11.0F * overshoot + 8.0F * leftProbeRamp - 6.0F * rise
                + 3.0F * returnMotion - recenter;
        Quaternionf local = new Quaternionf().rotationZYX(
                (float) Math.toRadians(side * degrees),
                (float) Math.toRadians(side * (10.0F * settle - 16.0F * overshoot + 10.0F * leftProbeRamp
                        - 7.0F * rise + 4.0F * returnMotion - recenter)),
                (float) Math.toRadians(-7.0F * settle + 11.0F * overshoot - 7.0F * leftProbeRamp
                        + 5.0F * rise - 3.0F * returnMotion + recenter));

        // Rotate and squash around the plate center rather than the group pivot.
        Vector3f center = mesh != null ? rotation(mesh).transform(convert(panel.rawDelta()))
                .add(mesh.x, mesh.y, mesh.z) : convert(new Vector3f(panel.center()).sub(panel.pivot()));
        // Records where the plate center sits under the current rotation and scale, so the change
        // below can be cancelled out.
        Vector3f beforeScale = rotation(group).transform(new Vector3f(center).mul(group.xScale, group.yScale, group.zScale));
        setRotation(group, rotation(group).mul(local));
        // Squashes only X and Y, by up to 3.5% and 2.5%. The squash returns to 1 once recenter
        // catches up with settle.
        float edgeCompress = 1.0F - 0.035F * (settle - recenter);
        float heightCompress = 1.0F - 0.025F * (settle - recenter);
        group.xScale *= edgeCompress;
        group.yScale *= heightCompress;
        Vector3f afterScale = rotation(group).transform(new Vector3f(center).mul(group.xScale, group.yScale, group.zScale));
        // Shifting the group by the drift keeps the plate center fixed while it turns and squashes
        // about it.
        group.x += beforeScale.x - afterScale.x;
        group.y += beforeScale.y - afterScale.y;
        group.z += beforeScale.z - afterScale.z;
    }

    /**
     * Every part is reset and made visible first, so nothing from the previous frame or layer
     * carries over.
     */
    public static void pose(ModelPart part, int layer, double time, PlayerModel model) {
        part.getAllParts().forEach(r -> { r.resetPose(); r.visible = true; r.skipDraw = false; });
        String[] names = {"head", "body", "left_arm", "right_arm", "left_leg", "right_leg"};
        // With a player model, its limbs drive the parents; without one, a scripted body motion is
        // used instead.
        if (model != null) {
            // Follow the player's own limb pose.
            ModelPart[] source = {model.head, model.body, model.leftArm, model.rightArm,
                    model.leftLeg, model.rightLeg};
            for (int index = 0; index < names.length; index++)
                if (part.hasChild(names[index])) ModelUtil.copyProperties(source[index], part.getChild(names[index]));
        } else {
            for (boolean left : new boolean[]{true, false}) {
                ModelPart arm = part.getChild(left ? "left_arm" : "right_arm");
                setRotation(arm, Mark5DressingVisuals.armRotation(left, time));
                Vector3f offset = Mark5DressingVisuals.armOffset(left, time);
                // Arm y is subtracted, the same y flip that convert applies, because armOffset is
                // read in panel space.
                arm.x += offset.x; arm.y -= offset.y; arm.z += offset.z;
            }
            Vector3f upper = Mark5ArmStudy.upperOffset(time);
            // Head and body take only the y and z of the upper offset.
            for (String name : new String[]{"head", "body"}) {
                part.getChild(name).y += upper.y; part.getChild(name).z += upper.z;
            }
            part.getChild("body").xRot = (float) Mark5DressingVisuals.bend(time);
            // The head bends 1.25 times as far as the body.
            part.getChild("head").xRot = (float) (Mark5DressingVisuals.bend(time) * 1.25);
            // Short right-leg step early in the sequence.
            part.getChild("right_leg").xRot = (float) (-0.32 * Math.sin(Math.PI * eased(0.1, 0.58, time))
                    * (1.0F - eased(0.58, 0.62, time)));
        }

        // Only panels on the requested layer are posed; a panel without a matching group part is
        // skipped.
        for (Mark5DressingVisuals.Panel panel : Mark5DressingVisuals.panels()) if (panel.part() == layer) {
            ModelPart parentPart = part.getChild(panel.parent());
            if (!parentPart.hasChild(panel.name())) continue;
            ModelPart group = parentPart.getChild(panel.name());
            PartPose initial = group.getInitialPose();
            // travel uses the same 2.95–3.6 window as carrier's lift, so the hand-off to the
            // parent happens during the lift.
            float travel = eased(2.95, 3.6, time);
            float outward = eased(panel.start(), panel.end(), time);
            Quaternionf parentRotation = rotation(parentPart);
            Vector3f parentScale = new Vector3f(parentPart.xScale, parentPart.yScale, parentPart.zScale);

            // A non-null contact pose overrides the whole case path for this panel, so the branch
            // below ends with continue.
            Mark5ContactMotion.Pose contact = Mark5ContactMotion.pose(panel, part, time);
            if (contact != null) {
                ModelPart childForContact = panel.mesh().isEmpty() ? null
                        : group.getChild(panel.mesh());
                PartPose meshInitialForContact = childForContact == null ? null
                        : childForContact.getInitialPose();
                Vector3f meshCenter = convert(new Vector3f(panel.center()).sub(panel.pivot()));
                if (childForContact != null) {
                    // The mesh turns from identity toward its initial rotation by the contact's
                    // meshRest amount.
                    Quaternionf meshOrientation = new Quaternionf().slerp(
                            rotation(meshInitialForContact), contact.meshRest());
                    setRotation(childForContact, meshOrientation);
                    meshCenter = meshOrientation.transform(convert(panel.rawDelta()))
                            .add(meshInitialForContact.x(), meshInitialForContact.y(), meshInitialForContact.z());
                }
                Quaternionf orientation = new Quaternionf(contact.rotation());
                // Converts the world orientation into one relative to the parent, since the
                // group's rotation is applied under the parent's.
                Quaternionf local = new Quaternionf(parentRotation).invert().mul(orientation);
                setRotation(group, local);
                Vector3f scale = contact.scale();
                group.xScale = scale.x; group.yScale = scale.y; group.zScale = scale.z;
                // Maps the contact center into the parent's local frame: subtract the parent
                // position, undo its rotation, then divide by its scale.
                Vector3f desired = new Quaternionf(parentRotation).invert()
                        .transform(new Vector3f(contact.center()).sub(parentPart.x, parentPart.y, parentPart.z))
                        .div(parentScale);
                Vector3f centerOffset = contact.anchored()
                        ? convert(new Vector3f(panel.contactAnchor()).sub(panel.pivot()))
                        : meshCenter;
                // Offsets the pivot so that the anchor, or failing that the mesh center, lands on
                // the contact center. Note that mul changes centerOffset in place.
                desired.sub(local.transform(centerOffset.mul(scale)));
                group.x = desired.x; group.y = desired.y; group.z = desired.z;
                if (panel.parent().equals("head") && !panel.faceMask()) {
                    // Head plates ease back into their rest pose at the end.
                    float reseat = eased(19.15, 19.8, time);
                    group.x += (initial.x() - group.x) * reseat;
                    group.y += (initial.y() - group.y) * reseat;
                    group.z += (initial.z() - group.z) * reseat;
                    setRotation(group, new Quaternionf(local).slerp(rotation(initial), reseat));
                    group.xScale += (1.0F - group.xScale) * reseat;
                    group.yScale += (1.0F - group.yScale) * reseat;
                    group.zScale += (1.0F - group.zScale) * reseat;
                }
                // The first amount is 1 until 18.8 and falls linearly to 0 at 19.8.
                if (panel.faceMask())
                    Mark5AuthoredMask.apply(panel, group, childForContact,
                            (float) Math.clamp(19.8 - time, 0.0, 1.0), eased(17.3, 18.15, time));
                seatPlate(panel, group, childForContact, time);
                continue;
            }

            ModelPart child = panel.mesh().isEmpty() ? null : group.getChild(panel.mesh());
            PartPose meshInitial = child == null ? null : child.getInitialPose();
            Vector3f meshCenter = convert(new Vector3f(panel.center()).sub(panel.pivot()));
            if (child != null) {
                // The mesh reaches its initial rotation as soon as either the stow or the travel
                // ease completes.
                Quaternionf childRotation = new Quaternionf()
                        .identity().slerp(rotation(meshInitial), Math.max(travel, eased(1.2, 2.8, time)));
                setRotation(child, childRotation);
                meshCenter = childRotation.transform(convert(panel.rawDelta()))
                        .add(meshInitial.x(), meshInitial.y(), meshInitial.z());
            }
            Vector3f authoredCenter = new Vector3f(panel.center());
            Quaternionf maskRotation = new Quaternionf();
            Vector3f maskScale = new Vector3f(1.0F);
            if (mask(panel)) {
                // The mask opens fully until 18.15 and closes by 19.8.
                MaskPose maskState = maskPose(panel, 1.0F - eased(18.15, 19.8, time));
                authoredCenter = maskState.center;
                maskRotation = maskState.modelRotation;
                maskScale = maskState.scale;
            }
            // attached and stowed are panel-space points placed on the parent: made root-relative,
            // flipped, scaled, rotated and offset by the parent position.
            Vector3f attached = parentRotation.transform(
                    convert(new Vector3f(authoredCenter).sub(rootPivot(panel.parent()))).mul(parentScale))
                    .add(parentPart.x, parentPart.y, parentPart.z);
            Vector3f stowed = parentRotation.transform(
                    convert(new Vector3f(panel.stow()).sub(rootPivot(panel.parent()))).mul(parentScale))
                    .add(parentPart.x, parentPart.y, parentPart.z);
            Vector3f world = carrier(panel, time);
            // 24 − y maps the carrier's height above ground into model y. The case path then hands
            // off to the stowed spot as travel rises.
            Vector3f targetWorld = new Vector3f(world.x, 24.0F - world.y, world.z).lerp(stowed, travel);
            // Each route is a chain of lerps through fixed waypoints, driven by sub-ranges of
            // outward. Back plates pass z 5.1, side plates swing out to x ±5.4 before z ≤ −4.8,
            // and the rest go over y 34.8. The head route skips parentScale.
            if (panel.parent().equals("head")) {
                // Head plates follow a path around the head instead of cutting through it.
                boolean backPlate = panel.center().z > 1.5F;
                boolean sidePlate = Math.abs(panel.center().x) > 3.5F || panel.source().equals("mark2_lower_jaw");
                Vector3f route;
                if (backPlate) {
                    route = new Vector3f(panel.stow()).lerp(
                            new Vector3f(panel.center().x, authoredCenter.y, 5.1F), eased(0.0, 0.72, outward));
                    route.lerp(authoredCenter, eased(0.72, 1.0, outward));
                } else if (sidePlate) {
                    float side = side(panel);
                    route = new Vector3f(panel.stow()).lerp(
                            new Vector3f(side * 5.4F, authoredCenter.y, 5.1F), eased(0.0, 0.40, outward));
                    route.lerp(new Vector3f(side * 5.4F, authoredCenter.y, Math.min(-4.8F, authoredCenter.z)),
                            eased(0.40, 0.76, outward));
                    route.lerp(authoredCenter, eased(0.76, 1.0, outward));
                } else {
                    route = new Vector3f(panel.stow()).lerp(
                            new Vector3f(panel.center().x * 0.50F, 34.8F, 5.1F), eased(0.0, 0.44, outward));
                    route.lerp(new Vector3f(authoredCenter.x, 34.8F, authoredCenter.z),
                            eased(0.44, 0.73, outward));
                    route.lerp(authoredCenter, eased(0.73, 1.0, outward));
                }
                Vector3f headParent = parentRotation.transform(
                        convert(route.sub(rootPivot("head")))).add(parentPart.x, parentPart.y, parentPart.z);
                targetWorld = new Vector3f(world.x, 24.0F - world.y, world.z).lerp(headParent, travel);
            } else {
                targetWorld.lerp(attached, outward);
            }
            // clearance is non-zero only between packetEnd and start, after travel has begun and
            // before the panel goes out. It pulls non-head, non-mask panels up to 18% toward their
            // attached spot.
            float clearance = eased(panel.packetEnd(), panel.start(), time)
                    * (1.0F - outward) * travel;
            if (!mask(panel) && !panel.parent().equals("head"))
                targetWorld.lerp(attached, 0.18F * clearance);
            // Negating x and z of the axis is the y-mirrored axis turned through the opposite
            // angle. The hinge angle is 0 before 3.6 and returns to 0 as outward reaches 1.
            Quaternionf hinge = new Quaternionf().rotationAxis(
                    (float) Math.toRadians(panel.hinge() * (1.0F - outward) * eased(3.6, 4.2, time)),
                    -panel.axis().x, panel.axis().y, -panel.axis().z);
            Quaternionf orientation = new Quaternionf(parentRotation).mul(hinge);
            if (mask(panel)) orientation = new Quaternionf(parentRotation).mul(maskRotation);
            // Orientation blends from the case orientation to the attached one by the same travel
            // as position.
            orientation = caseRotation(panel, time).slerp(orientation, travel);
            Quaternionf localRotation = new Quaternionf(parentRotation).invert().mul(orientation);
            setRotation(group, localRotation);

            prepare(panel, time);
            // Bank scales used while nested; banks 0 and 1 match the factors carrier uses to
            // compact their centers.
            Vector3f nestedScale = switch (bank(panel)) {
                case 0 -> new Vector3f(0.80F, 0.25F, 0.80F);
                case 1 -> new Vector3f(0.92F, 0.35F, 0.92F);
                case 2 -> new Vector3f(0.80F, 0.075F, 0.70F);
                default -> new Vector3f(0.25F, 0.12F, 0.24F);
            };
            Vector3f openedScale = mixScale(panel.scale(), nestedScale, eased(1.2, 2.8, time));
            float packetGap = eased(panel.packetEnd(), panel.start(), time)
                    * (1.0F - outward);
            Vector3f compactScale = mixScale(panel.stowScale(), new Vector3f(1.0F), 0.24F * packetGap);
            // Scale runs opened, then compact by travel, then to 1 by outward, each step geometric
            // through mixScale. Mask scale is multiplied on top.
            Vector3f scale = mixScale(mixScale(openedScale, compactScale, travel), new Vector3f(1.0F), outward)
                    .mul(maskScale);
            group.xScale = scale.x; group.yScale = scale.y; group.zScale = scale.z;

            // Uses the same pivot solve as the contact branch, so the scaled mesh center lands on
            // targetWorld.
            Vector3f worldShape = new Vector3f(meshCenter).mul(scale);
            Vector3f relativeTarget = new Vector3f(targetWorld).sub(parentPart.x, parentPart.y, parentPart.z);
            Vector3f localPivot = new Quaternionf(parentRotation).invert()
                    .transform(relativeTarget).div(parentScale).sub(localRotation.transform(worldShape));
            group.x = localPivot.x; group.y = localPivot.y; group.z = localPivot.z;
            // Once the panel is fully out, the computed pose is dropped for the model's initial
            // pose. Mask panels wait until 19.8 for this.
            if (outward >= 1.0F && (!mask(panel) || time >= 19.8)) {
                group.loadPose(initial);
                if (child != null) child.loadPose(meshInitial);
                if (panel.source().equals("mark5_back_spine_4"))
                    group.z -= 0.25F * (1.0F - eased(17.0, 18.2, time));
            }
            // The wobble is layered on after the pose, in both branches.
            seatPlate(panel, group, child, time);
        }
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Mark5ReferenceMotion() {}
}

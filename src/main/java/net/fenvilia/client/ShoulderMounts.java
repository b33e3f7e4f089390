/*
 * Poses up to three named mount parts in a model tree. Part names are indexed once per root into
 * chains of parts from the root, and those chains both locate a mount and build matrices by
 * composing translation, ZYX rotation and scale along the chain. Each mount is blended from the
 * arm's transform relative to the body (progress 0) to its rest pose (progress 1). Both gun mounts
 * share ShoulderDeployClock, while the bunker mount follows its own ability timer.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.mixin.ModelPartChildrenAccessor;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.exosuit.SuitModels;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Moves shoulder mounts between their arm-carried pose and their rest pose as they deploy. */
public final class ShoulderMounts {
    /** Overwrites each present mount's pose with an interpolation between the arm's body-relative transform
        and the mount's rest pose, weighted by its deployment progress. */
    public static void apply(ModelPart root, LivingEntity owner, float partial) {
        // Checking the cached index first means a model with none of the three mounts never
        // queries the suit power.
        var paths = index(root);
        if (!paths.containsKey("shoulder_gun_mount_left") && !paths.containsKey("shoulder_gun_mount_right")
            && !paths.containsKey("bunker_shoulder_mount")) {
            return;
        }
        var power = SuitModels.powerForPart(owner, 1);
        if (power == null) {
            return;
        }
        // The second clock call for the same owner and partial adds no time, so both guns get the
        // same progress.
        apply(root, "shoulder_gun_mount_left", "left_arm", ShoulderDeployClock.progress(owner, partial));
        apply(root, "shoulder_gun_mount_right", "right_arm", ShoulderDeployClock.progress(owner, partial));
        apply(root, "bunker_shoulder_mount", "left_arm", progress(power, "bunker_missile_open", partial));
    }

    private static float progress(PowerInstance power, String key, float partial) {
        var ability = AbilityLookup.get(power, key);
        // A missing ability counts as 0, leaving the mount fully on the arm.
        return ability == null ? 0 : ability.getAnimationTimerProgressEased(partial);
    }

    public static void apply(ModelPart root, String name, String armName, float deployed) {
        ModelPart mount = find(root, name);
        if (mount == null) {
            return;
        }
        // Both matrices start with the root's own transform followed by every part on the path, so
        // the shared root part cancels once the body's inverse is applied.
        Matrix4f arm = matrix(root, armName, new Matrix4f());
        Matrix4f body = matrix(root, "body", new Matrix4f());
        if (arm == null || body == null) {
            return;
        }
        // invert() changes body in place, and the product expresses the arm's transform in the
        // body's frame.
        Matrix4f relative = body.invert().mul(arm);
        PartPose rest = mount.getInitialPose();
        // At rest the left gun mount sits 1.2 units further along x and the right one 1.2 units
        // back, while the bunker mount gets no offset.
        float clearance = name.startsWith("shoulder_gun_mount_") ? (armName.equals("left_arm") ? 1.2F : -1.2F) : 0;
        Vector3f pos = relative.getTranslation(new Vector3f()).lerp(new Vector3f(rest.x() + clearance, rest.y(), rest.z()), deployed);
        // Rest rotation in ZYX order; shoulder guns are additionally tilted 12 degrees outward.
        Quaternionf rotation = relative.getUnnormalizedRotation(new Quaternionf()).normalize().slerp(
            new Quaternionf().rotationZYX(rest.zRot() + (name.startsWith("shoulder_gun_mount_") ? (armName.equals("left_arm") ? 1 : -1) * (float) Math.toRadians(12.0D) : 0), rest.yRot(), rest.xRot()), deployed);
        Vector3f scale = relative.getScale(new Vector3f()).lerp(new Vector3f(rest.xScale(), rest.yScale(), rest.zScale()), deployed);
        // Angles are read back in the same ZYX order that transform applies, so writing them to
        // the part reproduces the interpolated rotation.
        Vector3f angles = rotation.getEulerAnglesZYX(new Vector3f());
        mount.setPos(pos.x, pos.y, pos.z);
        mount.xRot = angles.x;
        mount.yRot = angles.y;
        mount.zRot = angles.z;
        mount.xScale = scale.x;
        mount.yScale = scale.y;
        mount.zScale = scale.z;
    }

    // Cached per model root: part name to the chain of parts leading to it.
    private static final Map<ModelPart, Map<String, List<ModelPart>>> PATHS = new WeakHashMap<>();

    private static Map<String, List<ModelPart>> index(ModelPart root) {
        // Built once per root and kept only while the root is reachable; later changes to the tree
        // are not picked up.
        return PATHS.computeIfAbsent(root, key -> {
            var result = new HashMap<String, List<ModelPart>>();
            indexChildren(key, new ArrayList<>(), result);
            return result;
        });
    }

    private static void indexChildren(ModelPart parent, ArrayList<ModelPart> path, Map<String, List<ModelPart>> index) {
        for (var entry : children(parent).entrySet()) {
            path.add(entry.getValue());
            // putIfAbsent keeps the first chain found depth first when a name repeats, and the
            // copy freezes the chain because path keeps changing during the recursion.
            index.putIfAbsent(entry.getKey(), List.copyOf(path));
            indexChildren(entry.getValue(), path, index);
            // Undoes the add so the next sibling's chain does not contain this child.
            path.removeLast();
        }
    }

    private static ModelPart find(ModelPart root, String name) {
        var path = index(root).get(name);
        // The last part of a chain is the named part itself.
        return path == null ? null : path.getLast();
    }

    private static void transform(Matrix4f matrix, ModelPart part) {
        matrix.translate(part.x, part.y, part.z).rotateZYX(part.zRot, part.yRot, part.xRot)
            .scale(part.xScale, part.yScale, part.zScale);
    }

    private static Matrix4f matrix(ModelPart root, String target, Matrix4f parent) {
        var path = index(root).get(target);
        if (path == null) {
            return null;
        }
        // Chains do not include the root, so its transform is applied before the parts on the
        // path.
        Matrix4f matrix = new Matrix4f(parent);
        transform(matrix, root);
        for (ModelPart part : path) {
            transform(matrix, part);
        }
        return matrix;
    }

    private static Map<String, ModelPart> children(ModelPart part) {
        // The children map is read through a mixin accessor on ModelPart.
        return ((ModelPartChildrenAccessor) (Object) part).fenvilia$children();
    }

    private ShoulderMounts() {
    }
}

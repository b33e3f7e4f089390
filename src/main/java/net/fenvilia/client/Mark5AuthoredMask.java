/*
 * Samples an authored JSON mask animation and poses helmet panels from it. data() loads and caches
 * the asset together with its member set, and clear() drops both so the next call reloads them.
 * sample() interpolates keyframes for one bone path and channel. pose() and apply() both rotate
 * and scale a point about the asset's pivot and then add the sampled mask translation, working in
 * a space whose y is mirrored about 24. pose() returns the computed pose, while apply() blends a
 * ModelPart toward it by a weight and also writes the panel's mesh part.
 */
package net.fenvilia.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Authored Mark V mask-path sampler. */
public final class Mark5AuthoredMask {
    /**
     * Parsed asset, null until first use and again after clear(); members is filled and reset
     * alongside it.
     */
    private static JsonObject data;
    private static Set<String> members;
    /**
     * Any read failure becomes an IllegalStateException. members is an immutable copy of the
     * asset's members array, so duplicate names collapse.
     */
    private static JsonObject data() {
        if (data == null) {
            try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(Identifier.parse("fenvilia:fenvilia/animation/mark5_authored_mask.json")).open(), StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(reader).getAsJsonObject();
                var set = new HashSet<String>();
                for (var name : data.getAsJsonArray("members")) set.add(name.getAsString());
                members = Set.copyOf(set);
            } catch (IOException error) { throw new IllegalStateException("Missing authored Mark V mask", error); }
        }
        return data;
    }
    /** Discard the cached asset so it is reloaded on next use. */
    public static void clear() { data = null; members = null; }
    /**
     * data() must run first because members is only filled as a side effect of loading.
     */
    public static boolean member(String panel) { data(); return members.contains(panel); }
    private static Vector3f vec(JsonElement element) {
        var array = element.getAsJsonArray();
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }
    /**
     * Time strings are parsed as float keys into a sorted map, rebuilt on every call. Before the
     * first key the first value holds, and after the last key the last value holds. Between keys
     * the value is interpolated linearly: keys 0 → (0,0,0) and 1 → (10,0,0) at time 0.25 give
     * (2.5,0,0). A missing path or channel returns a copy of the fallback.
     */
    private static Vector3f sample(String path, String channel, float time, Vector3f fallback) {
        var groups = data().getAsJsonObject("bones");
        if (!groups.has(path) || !groups.getAsJsonObject(path).has(channel)) return new Vector3f(fallback);
        var keys = new TreeMap<Float, Vector3f>();
        for (var key : groups.getAsJsonObject(path).getAsJsonObject(channel).entrySet()) keys.put(Float.parseFloat(key.getKey()), vec(key.getValue()));
        var before = keys.floorEntry(time);
        var after = keys.ceilingEntry(time);
        if (before == null) return new Vector3f(keys.firstEntry().getValue());
        if (after == null || before.getKey().equals(after.getKey())) return new Vector3f(before.getValue());
        return new Vector3f(before.getValue()).lerp(after.getValue(), (time - before.getKey()) / (after.getKey() - before.getKey()));
    }
    /**
     * Converts the argument to radians in place, so callers pass fresh vectors.
     */
    private static Quaternionf q(Vector3f degrees) { degrees.mul(Mth.DEG_TO_RAD); return new Quaternionf().rotationZYX(degrees.z, degrees.y, degrees.x); }
    private static Quaternionf q(ModelPart part) { return new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot); }
    private static Vector3f pivot() { var p = vec(data().get("pivot")); return new Vector3f(p.x, 24f - p.y, p.z); }
    /**
     * y is negated to match the mirrored space; with no position channel the offset is zero.
     */
    private static Vector3f translation(float time) { var p = sample("mask", "position", time, new Vector3f()); p.y = -p.y; return p; }
    /**
     * Non-members keep their center, with identity rotation and unit scale. A member center that
     * sits exactly on the pivot moves only by the translation.
     */
    public static Mark5ReferenceMotion.MaskPose pose(Mark5DressingVisuals.Panel panel, float localTime) {
        if (!member(panel.name())) return new Mark5ReferenceMotion.MaskPose(new Vector3f(panel.center()), new Quaternionf(), new Vector3f(1));
        var pivot = pivot();
        var rotation = q(sample("mask", "rotation", localTime, new Vector3f()));
        var scale = sample("mask", "scale", localTime, new Vector3f(1));
        var world = new Vector3f(panel.center().x, 24f - panel.center().y, panel.center().z);
        rotation.transform(world.sub(pivot).mul(scale));
        world.add(pivot).add(translation(localTime));
        return new Mark5ReferenceMotion.MaskPose(new Vector3f(world.x, 24f - world.y, world.z), rotation, scale);
    }
    /** Blend from the part's current pose toward the authored mask pose, taken relative to its bind pose. */
    public static void apply(Mark5DressingVisuals.Panel panel, ModelPart part, ModelPart mesh, float localTime, float weight) {
        if (!member(panel.name())) return;
        var bind = part.getInitialPose();
        var pivot = pivot();
        var rotation = q(sample("mask", "rotation", localTime, new Vector3f()));
        var scale = sample("mask", "scale", localTime, new Vector3f(1));
        var position = rotation.transform(new Vector3f(bind.x(), bind.y(), bind.z()).sub(pivot).mul(scale))
                .add(pivot).add(translation(localTime));
        // Linear blend: with part.x 2, target 6 and weight 0.25, the result is 3.
        part.x += (position.x - part.x) * weight;
        part.y += (position.y - part.y) * weight;
        part.z += (position.z - part.z) * weight;
        // Applies the bind rotation first and then the mask rotation; the current rotation slerps
        // toward it and is turned back into Euler angles.
        var target = new Quaternionf(rotation).mul(new Quaternionf().rotationZYX(bind.zRot(), bind.yRot(), bind.xRot()));
        var euler = Mark5DressingVisuals.stableAngles(q(part).slerp(target, weight));
        part.xRot = euler.x; part.yRot = euler.y; part.zRot = euler.z;
        part.xScale += (scale.x - part.xScale) * weight;
        part.yScale += (scale.y - part.yScale) * weight;
        part.zScale += (scale.z - part.zScale) * weight;
        // The mesh is rebuilt from its initial pose on each call rather than blended from its
        // current values. Weight scales the sampled offsets and angles, and a sampled scale of 0.5
        // at weight 0.5 gives 0.75.
        if (mesh != null) {
            var base = mesh.getInitialPose();
            var packed = sample(panel.mesh(), "position", localTime, new Vector3f()).mul(weight);
            var packedRot = sample(panel.mesh(), "rotation", localTime, new Vector3f()).mul(Mth.DEG_TO_RAD * weight);
            var packedScale = sample(panel.mesh(), "scale", localTime, new Vector3f(1));
            mesh.x = base.x() + packed.x; mesh.y = base.y() - packed.y; mesh.z = base.z() + packed.z;
            mesh.xRot = base.xRot() + packedRot.x; mesh.yRot = base.yRot() + packedRot.y; mesh.zRot = base.zRot() + packedRot.z;
            mesh.xScale = 1 + (packedScale.x - 1) * weight; mesh.yScale = 1 + (packedScale.y - 1) * weight; mesh.zScale = 1 + (packedScale.z - 1) * weight;
        }
    }
    private Mark5AuthoredMask() {}
}

/*
 * Loads a keyframed arm animation from a JSON resource on first use and caches it as sorted tracks
 * per bone and channel until clear is called. sample interpolates a track with cubic Hermite
 * curves whose slopes come from tangent. rotation and position blend a procedural reach pose into
 * the keyframed pose by the weight ease(2.95, 3.65, t), then take the result toward identity or
 * zero by ease(13.0, 15.3, t). The keyframe time comes from reference, which holds at
 * REFERENCE_START until START and then advances at the same rate as t.
 */
package net.fenvilia.client;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Keyframed Mark V arm animation, sampled with monotone cubic Hermite interpolation. */
public final class Mark5ArmStudy {
    /**
     * END - START = 0.2917 = REFERENCE_END - REFERENCE_START, so the reference time reaches its
     * end exactly at END.
     */
    public static final double START = 3.9, REFERENCE_START = 0.4583, REFERENCE_END = .75, END = 4.1917;
    private static Map<String, List<Key>> tracks;

    private Mark5ArmStudy() {}

    private record Key(float time, Vector3f value) {}

    /**
     * The next tracks() call parses the resource again.
     */
    public static void clear() { tracks = null; }

    private static Map<String, List<Key>> tracks() {
        if (tracks == null) {
            try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(Identifier.parse("fenvilia:fenvilia/animation/mark5_arm_study.json"))
                    .open(), StandardCharsets.UTF_8)) {
                // Only the first entry under "animations" is read.
                var animation = JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonObject("animations").entrySet().iterator().next().getValue().getAsJsonObject();
                var result = new HashMap<String, List<Key>>();
                for (var bone : animation.getAsJsonObject("bones").entrySet())
                    for (String channel : List.of("rotation", "position")) {
                        var keys = new ArrayList<Key>();
                        // Every bone needs both a rotation and a position object; a missing one
                        // leaves null and fails on entrySet.
                        for (var e : bone.getValue().getAsJsonObject().getAsJsonObject(channel).entrySet()) {
                            var a = e.getValue().getAsJsonArray();
                            keys.add(new Key(Float.parseFloat(e.getKey()), new Vector3f(
                                    a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat())));
                        }
                        // Key times are parsed from the JSON object's names, so the keys are
                        // sorted because object order need not be numeric.
                        keys.sort(Comparator.comparingDouble(Key::time));
                        // Keys look like "left_arm/rotation"; sample depends on this format.
                        result.put(bone.getKey() + "/" + channel, List.copyOf(keys));
                    }
                tracks = Map.copyOf(result);
            } catch (IOException e) { throw new IllegalStateException("Missing user Mark V arm study", e); }
        }
        return tracks;
    }

    private static float tangent(List<Key> k, int i, int axis) {
        // End keys get zero slope, so the curve flattens at the first and last key.
        if (i == 0 || i == k.size() - 1) return 0;
        var a = k.get(i - 1); var b = k.get(i); var c = k.get(i + 1);
        float d0 = (b.value.get(axis) - a.value.get(axis)) / (b.time - a.time);
        float d1 = (c.value.get(axis) - b.value.get(axis)) / (c.time - b.time);
        // Uses the harmonic mean when both slopes have the same sign, for example 1 and 3 give 6/4
        // = 1.5; a sign change gives 0 so the curve cannot overshoot at a peak.
        return d0 * d1 <= 0 ? 0 : 2 * d0 * d1 / (d0 + d1);
    }

    private static Vector3f sample(boolean left, String channel, double t) {
        var keys = tracks().get((left ? "left_arm" : "right_arm") + "/" + channel);
        // Times before the first key or after the last return copies of the end values.
        if (t <= keys.getFirst().time) return new Vector3f(keys.getFirst().value);
        for (int i = 1; i < keys.size(); i++) {
            var b = keys.get(i);
            if (t <= b.time) {
                var a = keys.get(i - 1);
                float h = b.time - a.time;
                // h is never zero here because t > a.time, otherwise an earlier step would have
                // returned.
                float u = (float) ((t - a.time) / h), u2 = u * u, u3 = u2 * u;
                var value = new Vector3f();
                for (int axis = 0; axis < 3; axis++) {
                    // The Hermite basis gives a at u = 0 and b at u = 1; the slopes are per unit
                    // time, so they are multiplied by h.
                    value.setComponent(axis,
                            (2 * u3 - 3 * u2 + 1) * a.value.get(axis) + (u3 - 2 * u2 + u) * h * tangent(keys, i - 1, axis)
                                    + (-2 * u3 + 3 * u2) * b.value.get(axis) + (u3 - u2) * h * tangent(keys, i, axis));
                }
                return value;
            }
        }
        return new Vector3f(keys.getLast().value);
    }

    private static double reference(double t) {
        // Example: t = 4.0 gives 0.4583 + 0.1 = 0.5583, and any t from 4.1917 on gives 0.75.
        return Math.clamp(REFERENCE_START + Math.max(0, t - START), REFERENCE_START, REFERENCE_END);
    }

    private static float ease(double a, double b, double t) { return (float) Mark5DressingVisuals.ease(a, b, t); }

    private static Quaternionf reachRotation(double t) {
        return new Quaternionf().rotationX((float) Math.toRadians(-20 * ease(1.35, 2.2, t)));
    }

    private static Vector3f reachOffset(boolean left, double t) {
        var point = new Vector3f(left ? 1 : -1, 10, 0);
        var desired = new Vector3f(left ? 6 : -6, 12, 0).lerp(Mark5ContactMotion.pickupGrip(left), ease(1.35, 2.2, t));
        // At weight 0 the left offset is (6,12,0) - (1,10,0) - (5,2,0) = (0,0,0).
        return desired.sub(reachRotation(t).transform(point)).sub(left ? 5 : -5, 2, 0);
    }

    /** Vertical and depth part of the left reach offset, fading out as the keyframed study blends in. */
    public static Vector3f upperOffset(double t) {
        // The x component is dropped, keeping only height and depth.
        var v = reachOffset(true, t).mul(1 - ease(2.95, 3.65, t));
        return new Vector3f(0, v.y, v.z);
    }

    public static Quaternionf rotation(boolean left, double t) {
        var a = sample(left, "rotation", reference(t)).mul((float) (Math.PI / 180));
        var desired = new Quaternionf().rotationZYX(a.z, a.y, a.x);
        // The keyframed blend runs first, then the combined result is taken toward identity.
        return reachRotation(t).slerp(desired, ease(2.95, 3.65, t)).slerp(new Quaternionf(), ease(13.0, 15.3, t));
    }

    public static Vector3f position(boolean left, double t) {
        var pickup = reachOffset(left, t);
        // Only y is flipped before the keyframed blend; upperOffset keeps the unflipped y.
        pickup.y = -pickup.y;
        return pickup.lerp(sample(left, "position", reference(t)), ease(2.95, 3.65, t))
                .mul(1 - ease(13.0, 15.3, t));
    }
}

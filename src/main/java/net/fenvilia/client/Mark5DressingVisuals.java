package net.fenvilia.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Mark V suitcase sequence: the case unfolds, the arms reach into it ({@link Mark5ArmStudy}),
 * and its panels travel onto the body ({@link Mark5ReferenceMotion}, {@link Mark5ContactMotion},
 * {@link Mark5HelmetMotion}, {@link Mark5AuthoredMask}). The panel table is an asset,
 * {@code fenvilia:exosuit/mark5_dressing_panels.json}: an array of objects whose keys are the
 * {@link Panel} components, vectors as three-number arrays. Its frames are captured and drawn by
 * {@link DressingVisuals}.
 */
public final class Mark5DressingVisuals {
    private static final Identifier PANELS = Identifier.parse("fenvilia:exosuit/mark5_dressing_panels.json");
    /**
     * Null means the table is not read yet, or was cleared.
     */
    private static List<Panel> panels;

    private Mark5DressingVisuals() {
    }

    /**
     * One Mark V panel. Positions are in model pixels with Y growing downwards from a 24-pixel
     * baseline, angles in degrees, times in animation seconds.
     *
     * @param name          the panel's group bone
     * @param source        the suit mesh the panel was cut from
     * @param parent        the limb group it seats on
     * @param role          how it moves ({@code nested}, {@code front_wing}, {@code contact_pad_0}, ...)
     * @param mesh          its mesh child bone, or empty
     * @param part          0 helmet, 1 chestplate, 2 leggings, 3 boots
     * @param start         when it leaves the case
     * @param end           when it is seated
     * @param packetEnd     when its folded packet has finished opening
     * @param hinge         how far it swings about its axis while unfolding, degrees
     * @param faceMask      whether it belongs to the face mask
     * @param center        its geometry centre when seated
     * @param contactAnchor where it first touches the body
     * @param fold          its place in the folded case
     * @param axis          the axis it swings about
     * @param pivot         its group's pivot
     * @param rawDelta      mesh centre relative to the mesh bone
     * @param rawSize       its mesh's size
     * @param rotation      its rotation in the case, degrees
     * @param scale         its scale in the case
     * @param stow          where it waits before it is carried
     * @param stowScale     its scale while stowed
     * @param worldExtent   its size when seated
     */
    public record Panel(String name, String source, String parent, String role, String mesh, int part,
                        double start, double end, double packetEnd, double hinge, boolean faceMask,
                        Vector3f center, Vector3f contactAnchor, Vector3f fold, Vector3f axis, Vector3f pivot,
                        Vector3f rawDelta, Vector3f rawSize, Vector3f rotation, Vector3f scale, Vector3f stow,
                        Vector3f stowScale, Vector3f worldExtent) {
        /**
         * Name, source, parent, role, part, start, end and packet_end are required. Mesh defaults
         * to empty, hinge to 0 and face_mask to false. Vectors default to zero, except scale and
         * stow_scale, which default to one.
         */
        static Panel parse(JsonObject json) {
            return new Panel(json.get("name").getAsString(), json.get("source").getAsString(),
                    json.get("parent").getAsString(), json.get("role").getAsString(),
                    json.has("mesh") ? json.get("mesh").getAsString() : "", json.get("part").getAsInt(),
                    json.get("start").getAsDouble(), json.get("end").getAsDouble(),
                    json.get("packet_end").getAsDouble(), json.has("hinge") ? json.get("hinge").getAsDouble() : 0.0,
                    json.has("face_mask") && json.get("face_mask").getAsBoolean(),
                    vector(json, "center", 0), vector(json, "contact_anchor", 0), vector(json, "fold", 0),
                    vector(json, "axis", 0), vector(json, "pivot", 0), vector(json, "raw_delta", 0),
                    vector(json, "raw_size", 0), vector(json, "rotation", 0), vector(json, "scale", 1),
                    vector(json, "stow", 0), vector(json, "stow_scale", 1), vector(json, "world_extent", 0));
        }

        private static Vector3f vector(JsonObject json, String key, float fallback) {
            // A missing vector has all three components equal to the fallback. Array elements past
            // the third are ignored.
            if (!json.has(key)) return new Vector3f(fallback);
            JsonArray array = json.getAsJsonArray(key);
            return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        }
    }

    /**
     * The panel table, read once from the asset and cached until the models reload. A missing or
     * unreadable asset is an IllegalStateException.
     */
    public static Iterable<Panel> panels() {
        if (panels != null) return panels;
        try (var reader = Minecraft.getInstance().getResourceManager().openAsReader(PANELS)) {
            List<Panel> parsed = new ArrayList<>();
            // Each element of the top-level array must be an object.
            for (var element : JsonParser.parseReader(reader).getAsJsonArray()) parsed.add(Panel.parse(element.getAsJsonObject()));
            return panels = List.copyOf(parsed);
        } catch (IOException error) {
            throw new IllegalStateException("Mark V dressing panels", error);
        }
    }

    /**
     * Quintic ease of where t lies between a and b: 0 at or before a, 1 at or after b, with flat
     * slope and curvature at both ends; halfway gives 0.5.
     */
    public static double ease(double a, double b, double t) {
        if (t >= b) return 1.0;
        if (t <= a) return 0.0;
        // Both ends are handled above, so x lies strictly between 0 and 1. When a equals b every t
        // is caught above, so there is no division by zero.
        double x = (t - a) / (b - a);
        // This is 10x^3 - 15x^4 + 6x^5. At x = 0.5 it gives 0.125 * 4 = 0.5.
        return x * x * x * (10 + x * (-15 + 6 * x));
    }

    /**
     * Model-part angles (x, y, z, radians, applied Z then Y then X) of a rotation. Near the
     * straight-up pitch, where X and Z turn about the same axis, the whole turn is given to Z so the
     * angles do not jump.
     */
    public static Vector3f stableAngles(Quaternionf rotation) {
        Quaternionf q = new Quaternionf(rotation).normalize();
        // This is the sine of the Y angle.
        double sinPitch = 2.0 * (q.w * q.y - q.z * q.x);
        // 0.99999 is within about a quarter of a degree of a straight-up or straight-down pitch.
        if (Math.abs(sinPitch) > 0.99999) {
            float pitch = (float) Math.copySign(Math.PI / 2.0, sinPitch);
            float roll = (float) (2.0 * Math.atan2(q.x, q.w));
            // X is set to zero and its share goes to Z, with a sign that follows the pitch.
            return new Vector3f(0F, pitch, (float) -Math.copySign(1.0, sinPitch) * roll);
        }
        float x = (float) Math.atan2(2.0 * (q.w * q.x + q.y * q.z), 1.0 - 2.0 * (q.x * q.x + q.y * q.y));
        // The branch above keeps sinPitch inside asin's range.
        float y = (float) Math.asin(sinPitch);
        float z = (float) Math.atan2(2.0 * (q.w * q.z + q.x * q.y), 1.0 - 2.0 * (q.y * q.y + q.z * q.z));
        return new Vector3f(x, y, z);
    }

    /** The arm's rotation while it reaches into the case, from the arm study. */
    public static Quaternionf armRotation(boolean left, double time) {
        return Mark5ArmStudy.rotation(left, time);
    }

    /** The arm's offset (Y up) while it reaches into the case, from the arm study. */
    public static Vector3f armOffset(boolean left, double time) {
        return Mark5ArmStudy.position(left, time);
    }

    /**
     * Forward lean of the body, radians: the wearer bends towards the case while it opens and the
     * arms reach in, then straightens as the arm study takes over.
     */
    public static double bend(double time) {
        // The lean peaks at 0.3 rad, about 17 degrees, from 1.35 s to 2.95 s, and is back to zero
        // by 3.65 s.
        return 0.3 * (ease(0.65, 1.35, time) - ease(2.95, 3.65, time));
    }

    /**
     * Cues crossed between two timeline instants, in playback order, all at the case (robot -1):
     * the latch as the case opens, the hydraulics as the arms take the study pose, one seat per
     * distinct arrival time (lock when removing) and the mask closing when the face plates arrive.
     */
    public static List<DressingAudio.Cue> cuesBetween(double previous, double current) {
        List<DressingAudio.Cue> out = new ArrayList<>();
        if (current == previous) return out;
        boolean removing = current < previous;
        cue(out, 0.05, "hatch_latch", previous, current);
        cue(out, 1.1, "hatch_move", previous, current);
        cue(out, 2.95, "hydraulic", previous, current);
        TreeSet<Double> arrivals = new TreeSet<>();
        // The value -1 means no face-mask panel. Otherwise it holds the latest face-mask arrival.
        double mask = -1;
        for (Panel panel : panels()) {
            // Arrivals within a twentieth of a second share one cue.
            arrivals.add(Math.round(panel.end() * 20.0) / 20.0);
            if (panel.faceMask()) mask = Math.max(mask, panel.end());
        }
        // The TreeSet yields each distinct arrival once, in rising order.
        for (double arrival : arrivals) cue(out, arrival, removing ? "unlock" : "seat", previous, current);
        if (mask >= 0) cue(out, mask, "mask_close", previous, current);
        return DressingVisuals.inPlaybackOrder(out, removing);
    }

    private static void cue(List<DressingAudio.Cue> out, double time, String sound, double previous, double current) {
        // Robot -1 places the sound at the case rather than at a robot.
        DressingVisuals.cue(out, time, -1, sound, previous, current);
    }

    private static final ContextKey<List<DressingVisuals.Frame<Void>>> KEY = new ContextKey<>(Identifier.parse("fenvilia:mark5_dressing_motion"));
    private static final Identifier TEXTURE = Identifier.parse("fenvilia:textures/models/exosuit/dressing_mark5/armor.png");
    private static final DressingVisuals.Models MODELS = new DressingVisuals.Models("dressing_mark5");

    private static void extract(ExtractLevelRenderStateEvent event) {
        // This filter takes Mark V views unless they are also Mark VI, including those with the
        // Mark IV flag set.
        DressingVisuals.extractFrames(event, KEY, view -> view.mark5() && !view.mark6(), DressingVisuals.Anchor::center,
                (view, seconds, playerModel, meshes) -> {
                    DressingVisuals.poseWorn(MODELS, view, TEXTURE, meshes,
                            (root, part) -> Mark5ReferenceMotion.pose(root, part, seconds, playerModel));
                    return null;
                });
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        DressingVisuals.submitFrames(event, KEY, null, null);
    }

    /** Drops the baked models and the cached assets so they reload on next use. */
    private static void clear() {
        MODELS.clear();
        // Dropping the table makes panels() read the asset again on next use.
        panels = null;
        Mark5ArmStudy.clear();
        Mark5AuthoredMask.clear();
    }

    /**
     * Registers the frame extraction and drawing; caches are dropped when layer definitions reload
     * or the player leaves the server.
     */
    public static void register(IEventBus bus) {
        bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions event) -> clear());
        NeoForge.EVENT_BUS.addListener(Mark5DressingVisuals::extract);
        NeoForge.EVENT_BUS.addListener(Mark5DressingVisuals::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }
}

/*
 * Turns the heavy exosuit dressing sequence into per-frame render data for every nearby player
 * going through it. On level render-state extraction, cached baked models are posed at that
 * player's animation time: the reference armor, the JSON-defined layer models chosen for the
 * player's items, and the robots. Each pose is captured as a snapshot and grouped into frames
 * stored under a context key. The submit handler reads those frames back and draws each mesh
 * relative to the camera. Baked models, built textures, per-item selections and the parsed layer
 * list are cached until clear() runs on layer-definition registration or logout.
 */
package net.fenvilia.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.fenvilia.client.texture.PaletteMaskTransformer;
import net.fenvilia.client.texture.TintTransformer;
import net.fenvilia.power.exosuit.DressingMotion;
import net.fenvilia.power.exosuit.HeavyArmGuns;
import net.fenvilia.power.exosuit.HeavyKneeGuns;
import net.fenvilia.power.exosuit.HeavyMinigun;
import net.fenvilia.power.exosuit.HeavyThighGrenades;
import net.fenvilia.power.exosuit.SuitParts;
import net.fenvilia.power.exosuit.WristMissiles;
import net.threetag.palladium.client.model.PoseSnapshotModel;
import net.threetag.palladium.client.texture.ConfiguredTexture;
import net.threetag.palladium.client.texture.transformer.TextureTransformer;
import net.threetag.palladium.logic.context.DataContext;

public final class HeavyDressingVisuals {
    private HeavyDressingVisuals() {
    }

    /**
     * Posing root changes the parts that model wraps, so model.capture() afterwards records the
     * current pose.
     */
    private record Baked(ModelPart root, PoseSnapshotModel model) {
    }

    /**
     * The armor flag picks the scale and offset used for the mesh in submit().
     */
    private record Mesh(PoseSnapshotModel model, PoseSnapshotModel.Snapshot pose, Identifier texture, boolean armor) {
    }

    /**
     * pos is already relative to the camera, light is packed block and sky light, and meshes are
     * drawn in list order.
     */
    private record Frame(Vec3 pos, float yaw, int light, List<Mesh> meshes) {
    }

    private static final ContextKey<List<Frame>> KEY = new ContextKey<>(Identifier.parse("fenvilia:heavy_dressing_motion"));
    /**
     * Keyed by model name. Each name is baked once and then reused, and reposed, for every player
     * and frame.
     */
    private static final Map<String, Baked> MODELS = new HashMap<>();
    /**
     * Keyed by layer stem plus the primary, secondary and tertiary color and the light value, so
     * equal colorings share one texture.
     */
    private static final Map<String, ConfiguredTexture> TEXTURES = new HashMap<>();

    /**
     * One entry of the layers JSON. part indexes the item list (0 helmet, 1 chestplate, 2
     * leggings, 3 boots, as in PARTS), and panels are bone names.
     */
    private record Layer(String stem, int part, String variant, JsonObject texture, List<String> panels) {
    }

    private record Prepared(Layer layer, Identifier texture) {
    }

    private record Selection(List<Prepared> layers, List<DressingPanels.Panel> panels) {
    }

    /**
     * Weakly keyed by the item list, so an entry can be dropped once that list is no longer
     * referenced elsewhere.
     */
    private static final Map<List<ItemStack>, Selection> SELECTIONS = new WeakHashMap<>();
    /**
     * Null until the first layers() call and again after clear().
     */
    private static List<Layer> layers;

    /**
     * "robots" resolves to the dressing/ directory and every other name to dressing_heavy/. The
     * model is always baked from the "main" layer.
     */
    private static Baked model(String name) {
        return MODELS.computeIfAbsent(name, n -> {
            String dir = n.equals("robots") ? "dressing/" : "dressing_heavy/";
            ModelPart root = Minecraft.getInstance().getEntityModels()
                    .bakeLayer(new ModelLayerLocation(Identifier.parse("fenvilia:exosuit/" + dir + n), "main"));
            return new Baked(root, new PoseSnapshotModel(root, RenderTypes::entityCutout));
        });
    }

    /**
     * Parses the JSON array once and keeps an immutable copy. A read failure becomes an
     * IllegalStateException, and a missing field throws from Gson while the array is being parsed.
     */
    private static List<Layer> layers() {
        if (layers != null) return layers;
        try (var reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(Identifier.parse("fenvilia:exosuit/heavy_dressing_layers.json"))) {
            var parsed = new java.util.ArrayList<Layer>();
            for (var element : JsonParser.parseReader(reader).getAsJsonArray()) {
                var json = element.getAsJsonObject();
                parsed.add(new Layer(
                        json.get("stem").getAsString(),
                        json.get("part").getAsInt(),
                        json.get("variant").getAsString(),
                        json.getAsJsonObject("texture"),
                        json.getAsJsonArray("panels").asList().stream().map(JsonElement::getAsString).toList()
                ));
            }
            return layers = List.copyOf(parsed);
        } catch (IOException error) {
            throw new IllegalStateException("Heavy Assault dressing layers", error);
        }
    }

    /**
     * Non-standard stems carry the variant and one separator character as a prefix. For example,
     * stem "desert_shoulder_minigun" with variant "desert" gives substring(7), which is
     * "shoulder_minigun".
     */
    private static String base(Layer layer) {
        return layer.variant.equals("standard") ? layer.stem : layer.stem.substring(layer.variant.length() + 1);
    }

    /**
     * Item list index 1 is the chest and 2 the legs. Any name containing "left" checks side 0, and
     * every other name checks side 1. A name matched by no rule below is always visible.
     */
    public static boolean visible(String name, List<ItemStack> parts) {
        ItemStack chest = parts.get(1);
        ItemStack legs = parts.get(2);
        int side = name.contains("left") ? 0 : 1;
        boolean rifle = HeavyArmGuns.installed(chest, false, side);
        boolean cannon = HeavyArmGuns.installed(chest, true, side);
        if (name.equals("shoulder_collar")) return WristMissiles.installed(chest, false) || WristMissiles.installed(chest, true);
        if (name.equals("shoulder_missile_case")) return WristMissiles.installed(chest, false);
        if (name.startsWith("shoulder_bunker_")) {
            return WristMissiles.installed(chest, true)
                    && (!name.endsWith("round") || WristMissiles.count(chest, true) > 0);
        }
        // The numeric suffix is the smallest missile count that shows the round. For example,
        // "shoulder_round_3" needs at least 3.
        if (name.startsWith("shoulder_round_")) {
            return WristMissiles.installed(chest, false)
                    && WristMissiles.count(chest, false) >= Integer.parseInt(name.substring("shoulder_round_".length()));
        }
        if (name.equals("shoulder_minigun")) return HeavyMinigun.installed(chest);
        if (name.startsWith("forearm_base_")) return !rifle && !cannon;
        if (name.startsWith("forearm_cassette_") || name.startsWith("forearm_knuckle_")) return rifle || cannon;
        if (name.startsWith("forearm_f2000_")) return rifle;
        if (name.startsWith("forearm_m26_")) return cannon;
        if (name.startsWith("knee_barrel_")) return HeavyKneeGuns.installed(legs, side);
        if (name.startsWith("thigh_grenade_")) {
            if (!HeavyThighGrenades.installed(legs, side)) return false;
            // A trailing digit d needs more than d grenades, so "thigh_grenade_left_0" needs at
            // least 1. A name without a trailing digit only needs the grenades installed.
            char last = name.charAt(name.length() - 1);
            return !Character.isDigit(last) || HeavyThighGrenades.count(legs, side) > last - '0';
        }
        return true;
    }

    /**
     * With no transformers, the base path is used as is. Otherwise the item's colors fill PRIMARY,
     * SECONDARY and TERTIARY, falling back to the last color. For example, a single color c gives
     * c for all three. An empty color list makes getFirst() throw.
     */
    private static Identifier texture(Layer layer, ItemStack stack) {
        if (layer.texture.getAsJsonArray("transformers").isEmpty()) return Identifier.parse(layer.texture.get("base").getAsString());
        var data = stack.get(SuitParts.DATA.get());
        var colors = data.colors();
        var variables = Map.of(
                "PRIMARY", Integer.toString(colors.getFirst()),
                "SECONDARY", Integer.toString(colors.get(Math.min(1, colors.size() - 1))),
                "TERTIARY", Integer.toString(colors.get(Math.min(2, colors.size() - 1))),
                "LIGHT", Integer.toString(data.light())
        );
        return TEXTURES.computeIfAbsent(layer.stem + "_" + variables.get("PRIMARY") + "_" + variables.get("SECONDARY") + "_" + variables.get("TERTIARY") + "_" + data.light(), key -> {
            var transformers = new java.util.ArrayList<TextureTransformer>();
            for (var element : layer.texture.getAsJsonArray("transformers")) {
                var o = element.getAsJsonObject();
                if (o.get("type").getAsString().equals("fenvilia:tint")) {
                    var region = new java.util.ArrayList<Integer>();
                    for (var n : o.getAsJsonArray("region")) {
                        region.add(n.getAsInt());
                    }
                    // The color field names a variable with one leading character dropped, for
                    // example "#PRIMARY" becomes "PRIMARY". Transformer types other than tint and
                    // palette_mask are skipped.
                    transformers.add(new TintTransformer(variables.get(o.get("color").getAsString().substring(1)), region));
                } else if (o.get("type").getAsString().equals("fenvilia:palette_mask")) {
                    transformers.add(new PaletteMaskTransformer(Identifier.parse(o.get("mask").getAsString()), List.of(
                            variables.get("PRIMARY"), variables.get("SECONDARY"), variables.get("TERTIARY"), variables.get("LIGHT")
                    )));
                }
            }
            // Placeholders such as "#PRIMARY" in the output name are replaced with the numeric
            // values, so each coloring gets its own texture name.
            var output = layer.texture.get("output").getAsString();
            for (var entry : variables.entrySet()) {
                output = output.replace("#" + entry.getKey(), entry.getValue());
            }
            return new ConfiguredTexture(layer.texture.get("base").getAsString(), Map.of(), transformers, output);
        }).getTexture(DataContext.create());
    }

    public static int segmentCount() {
        return HeavyDressingPanels.ALL.size();
    }

    /**
     * part must be 0 to 3, since it indexes PARTS.
     */
    public static ModelPart reference(int part) {
        return model("reference_" + PARTS[part]).root;
    }

    private static final String[] PARTS = {"helmet", "chestplate", "leggings", "boots"};

    /**
     * Passes no player model, then applies the stowed-minigun adjustments on top of the armor
     * pose.
     */
    public static void pose(ModelPart root, int part, double seconds) {
        DressingVisuals.poseArmor(root, part, seconds, null, HeavyDressingPanels.ALL);
        foldMinigun(root);
    }

    /**
     * Walks every part. The lift is turned to -90 degrees about X, and the upper link is shifted
     * by a fixed offset added to its posed position. The support is scaled and aimed along the
     * vector from SUPPORT_ANCHOR to supportEnd at zero inputs. xRot comes from the asin of the
     * unit vector's z, and zRot from atan2(x, y).
     */
    private static void foldMinigun(ModelPart root) {
        root.getAllParts().forEach(part -> {
            if (part.hasChild("ha_minigun_lift")) part.getChild("ha_minigun_lift").xRot = -1.5707964f;
            if (part.hasChild("ha_minigun_upper_link")) {
                var link = part.getChild("ha_minigun_upper_link");
                link.x += 0.5f; link.y += 2.5f; link.z += 3.3f;
            }
            if (part.hasChild("ha_minigun_support")) {
                var support = part.getChild("ha_minigun_support");
                var end = HeavyMinigun.supportEnd(0f, 0f, 0f, 0f);
                var delta = end.subtract(HeavyMinigun.SUPPORT_ANCHOR);
                support.yScale = (float) HeavyMinigun.supportScale(0f, 0f, 0f, 0f);
                // The clamp keeps asin within its domain when rounding pushes the ratio slightly
                // past ±1.
                support.xRot = -(float) Math.asin(Math.clamp(delta.z / delta.length(), -1.0, 1.0));
                support.zRot = (float) Math.atan2(delta.x, delta.y);
            }
        });
    }

    /**
     * Poses the four reference armor roots and the robots at the given time, the same way robotYaw
     * does. The result is whatever DressingVisuals measures between the robots and the armor.
     */
    public static double contactError(double seconds) {
        var armor = new java.util.ArrayList<ModelPart>();
        for (int part = 0; part < 4; part++) {
            var root = reference(part);
            pose(root, part, seconds);
            armor.add(root);
        }
        var robots = model("robots").root;
        DressingVisuals.poseRobots(robots, seconds, armor, HeavyDressingPanels.ALL);
        return DressingVisuals.contactError(robots, seconds, armor, HeavyDressingPanels.ALL);
    }

    /**
     * Reads the Y rotation of the children robot_0 through robot_7 after posing.
     */
    public static float[] robotYaw(double seconds) {
        var armor = new java.util.ArrayList<ModelPart>();
        for (int part = 0; part < 4; part++) {
            var root = reference(part);
            pose(root, part, seconds);
            armor.add(root);
        }
        var robots = model("robots").root;
        DressingVisuals.poseRobots(robots, seconds, armor, HeavyDressingPanels.ALL);
        var yaw = new float[8];
        for (int index = 0; index < yaw.length; index++) yaw[index] = robots.getChild("robot_" + index).yRot;
        return yaw;
    }

    /**
     * Uses every heavy panel, regardless of which items are worn.
     */
    public static List<DressingAudio.Cue> cuesBetween(double previous, double current) {
        return DressingAudio.cuesBetween(previous, current, HeavyDressingPanels.ALL);
    }

    /**
     * Uses only the panels selected for these items.
     */
    public static List<DressingAudio.Cue> cuesBetween(double previous, double current, List<ItemStack> parts) {
        return DressingAudio.cuesBetween(previous, current, panels(parts));
    }

    /**
     * The layer's item must carry suit data and the layer's base name must pass visible(). The
     * variant must then match the item's livery, or be "standard" on a texture with no "variables"
     * key. && binds tighter than || here.
     */
    private static boolean selected(Layer layer, List<ItemStack> parts) {
        var parsed = parts.get(layer.part).get(SuitParts.DATA.get());
        return parsed != null
                && visible(base(layer), parts)
                && (layer.variant.equals(parsed.livery()) || layer.variant.equals("standard") && !layer.texture.has("variables"));
    }

    /**
     * Walks the layers in file order. Each selected layer gets its texture resolved here and
     * reused while the entry is cached. Its panels are recorded as "part:bone" keys. The returned
     * panels keep the order of HeavyDressingPanels.ALL, and duplicates collapse.
     */
    private static Selection selection(List<ItemStack> parts) {
        return SELECTIONS.computeIfAbsent(parts, key -> {
            var selected = new java.util.HashSet<String>();
            var prepared = new java.util.ArrayList<Prepared>();
            for (var layer : layers()) {
                if (!selected(layer, key)) continue;
                prepared.add(new Prepared(layer, texture(layer, key.get(layer.part))));
                for (String panel : layer.panels) selected.add(layer.part + ":" + panel);
            }
            return new Selection(List.copyOf(prepared), HeavyDressingPanels.ALL.stream()
                    .filter(panel -> selected.contains(panel.part() + ":" + panel.bone()))
                    .toList());
        });
    }

    private static List<DressingPanels.Panel> panels(List<ItemStack> parts) {
        return selection(parts).panels;
    }

    /**
     * Runs only while the suit is being removed and the helmet's mask flag is not set (missing
     * counts as closed). Progress eases from 0 to 1 between 50.4 and 51.0 seconds. At 1 the
     * faceplate is turned up 22.5 degrees and moved 3.42 in y and -1.026 in z, and the jaw is
     * turned -15 degrees. These changes are added to the existing pose.
     */
    private static void closedMask(ModelPart root, DressingMotion.View view, double seconds) {
        if (!view.removing() || view.parts().getFirst().getOrDefault(SuitParts.MASK_OPEN.get(), false)) return;
        var progress = (float) DressingVisuals.smooth(50.4, 51.0, seconds);
        var head = root.getChild("head");
        var faceplate = head.getChild("dress_mask").getChild("mark2_faceplate");
        faceplate.xRot += (float) Math.toRadians(22.5) * progress;
        faceplate.y += 3.42f * progress;
        faceplate.z -= 1.026f * progress;
        var jaw = head.getChild("dress_jaw").getChild("mark2_lower_jaw");
        jaw.xRot -= (float) Math.toRadians(15.0) * progress;
        jaw.y -= 0.114f * progress;
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        var frames = new java.util.ArrayList<Frame>();
        for (var player : minecraft.level.players()) {
            var view = DressingMotion.view(player);
            // Skips inactive, non-heavy or dead players, and stations more than 64 blocks from the
            // camera. The comparison is on squared distance, 4096.
            if (!view.active() || !view.heavy() || !player.isAlive() || view.station().distToCenterSqr(event.getCamera().position()) > 64.0 * 64.0) continue;
            var seconds = view.seconds(minecraft.level.getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            var meshes = new java.util.ArrayList<Mesh>();
            var references = new java.util.ArrayList<ModelPart>();
            // The player's model is set up for the current render state so poseArmor can follow
            // the player's own pose.
            var avatarRenderer = (AvatarRenderer<AbstractClientPlayer>) minecraft.getEntityRenderDispatcher().getPlayerRenderer(player);
            var avatarState = avatarRenderer.createRenderState(player, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            avatarRenderer.getModel().setupAnim(avatarState);
            var playerModel = avatarRenderer.getModel();
            for (int part = 0; part < 4; part++) {
                var root = reference(part);
                DressingVisuals.poseArmor(root, part, seconds, playerModel, HeavyDressingPanels.ALL);
                if (part == 0) closedMask(root, view, seconds);
                // Empty item slots are passed to the robots as null references.
                references.add(view.parts().get(part).isEmpty() ? null : root);
            }
            for (var prepared : selection(view.parts()).layers) {
                var layer = prepared.layer;
                var baked = model(layer.stem);
                // Cached roots are shared between players and layers, so each one is posed and
                // captured right away, before the next pose overwrites it.
                DressingVisuals.poseArmor(baked.root, layer.part, seconds, playerModel, HeavyDressingPanels.ALL);
                if (layer.part == 0) closedMask(baked.root, view, seconds);
                foldMinigun(baked.root);
                meshes.add(new Mesh(baked.model, baked.model.capture(), prepared.texture, true));
            }
            var robots = model("robots");
            DressingVisuals.poseRobots(robots.root, seconds, references, panels(view.parts()));
            meshes.add(new Mesh(robots.model, robots.model.capture(), Identifier.parse("fenvilia:textures/models/exosuit/dressing/machinery.png"), false));
            // Light is sampled at the block above the station.
            var light = LightCoordsUtil.pack(
                    minecraft.level.getBrightness(LightLayer.BLOCK, view.station().above()),
                    minecraft.level.getBrightness(LightLayer.SKY, view.station().above())
            );
            // The yaw is 180 minus the view's yaw, and submit() applies it around Y in degrees.
            frames.add(new Frame(view.center().subtract(event.getCamera().position()), 180f - view.yaw(), light, List.copyOf(meshes)));
        }
        event.getRenderState().setRenderData(KEY, List.copyOf(frames));
    }

    /**
     * Draws nothing when no frames were stored for this render state. Each frame and mesh gets its
     * own push/pop, so translations, rotations and scales never leak into the next one.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        var frames = event.getLevelRenderState().getRenderData(KEY);
        if (frames == null) return;
        for (var frame : frames) {
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            pose.translate(frame.pos.x, frame.pos.y, frame.pos.z);
            pose.mulPose(Axis.YP.rotationDegrees(frame.yaw));
            for (var mesh : frame.meshes) {
                pose.pushPose();
                if (mesh.armor) {
                    // Armor is flipped in X and Y, scaled to 0.9375, then moved down 1.501. The
                    // robots instead move up 1.5 before the flip at full size.
                    pose.scale(-0.9375f, -0.9375f, 0.9375f);
                    pose.translate(0.0, -1.501, 0.0);
                } else {
                    pose.translate(0.0, 1.5, 0.0);
                    pose.scale(-1f, -1f, 1f);
                }
                event.getSubmitNodeCollector().submitModel(mesh.model, mesh.pose, pose, RenderTypes.entityCutout(mesh.texture), frame.light, OverlayTexture.NO_OVERLAY, 0, null);
                pose.popPose();
            }
            pose.popPose();
        }
    }

    /**
     * Afterwards, models are rebaked and the layer JSON is reread on next use.
     */
    private static void clear() {
        MODELS.clear();
        TEXTURES.clear();
        SELECTIONS.clear();
        layers = null;
    }

    public static void register(net.neoforged.bus.api.IEventBus modBus) {
        // Clearing when layer definitions are registered makes sure baked parts come from the
        // current definitions.
        modBus.addListener((net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions event) -> clear());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(HeavyDressingVisuals::extract);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(HeavyDressingVisuals::submit);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }
}

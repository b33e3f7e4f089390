/*
 * Draws exosuit stands and the suit parts they hold as custom level geometry, without a block
 * entity renderer. Stands report themselves through the clientLoaded and clientRemoved hooks into
 * an identity set. Each frame, extract turns nearby stands into camera-relative View records
 * stored on the level render state under KEY, and submit later reads those records back and draws
 * them. Baked model roots, pose snapshots, tinted textures and finished meshes are cached in
 * static maps, and all of them are cleared when renderers are re-registered.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Util;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.client.texture.TintTransformer;
import net.fenvilia.power.exosuit.ExosuitStand;
import net.fenvilia.power.exosuit.ExosuitStandBlock;
import net.fenvilia.power.exosuit.Flamethrowers;
import net.fenvilia.power.exosuit.MissileSystems;
import net.fenvilia.power.exosuit.SuitParts;
import net.threetag.palladium.client.model.PoseSnapshotModel;
import net.threetag.palladium.client.texture.ConfiguredTexture;
import net.threetag.palladium.logic.context.DataContext;

public final class StandVisuals {

    /**
     * One drawable layer: a model, the pose captured for it and a texture looked up lazily on each
     * draw, so a regenerated dynamic texture is picked up without rebuilding the mesh.
     */
    private record Mesh(PoseSnapshotModel model, PoseSnapshotModel.Snapshot pose, Supplier<Identifier> texture,
            boolean glow) {}
    /**
     * Everything submit needs for one stand: its position relative to the camera, its yaw, its
     * packed light and its meshes in draw order.
     */
    private record View(Vec3 pos, float yaw, int light, List<Mesh> meshes) {}

    /**
     * Identity-based, so stands that compare equal are still tracked as separate objects.
     */
    private static final Set<ExosuitStand> LOADED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<String, Mesh> MESHES = new HashMap<>();
    private static final Map<String, ModelPart> ROOTS = new HashMap<>();
    private static final Map<ModelPart, PoseSnapshotModel> MODELS = new IdentityHashMap<>();
    private static final Map<String, ConfiguredTexture> TEXTURES = new HashMap<>();
    /**
     * Access-ordered map capped at 64 entries; it holds when each texture id was last forced to
     * reload, and the least recently used id is evicted first.
     */
    private static final Map<Identifier, Long> TEXTURE_RETRIES = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Identifier, Long> entry) { return size() > 64; }
    };
    private static final ContextKey<List<View>> KEY =
            new ContextKey<>(Identifier.parse("fenvilia:exosuit_stands"));

    public static void register(IEventBus bus) {
        ExosuitStand.clientLoaded = LOADED::add;
        ExosuitStand.clientRemoved = LOADED::remove;
        bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            // These caches hold baked ModelParts and meshes built from them, so they are dropped
            // whenever the layer definitions may have been rebaked.
            ROOTS.clear(); MODELS.clear(); TEXTURES.clear(); MESHES.clear(); TEXTURE_RETRIES.clear();
        });
        IEventBus b = NeoForge.EVENT_BUS;
        b.addListener(StandVisuals::extract);
        b.addListener(StandVisuals::submit);
        // Stands from the old world would otherwise stay in the set after disconnecting.
        b.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> LOADED.clear());
    }

    /**
     * Returns the cached mesh for a part name and tint. The cache key is name plus color, so for
     * example "helmet" with 0xFF0000 and with 0x00FF00 share one baked root and model but get
     * separate textures and meshes.
     */
    private static Mesh mesh(String name, int color, boolean glow) {
        String meshKey = name + "_" + color;
        Mesh cached = MESHES.get(meshKey);
        if (cached != null) {
            return cached;
        }
        ModelPart root = ROOTS.computeIfAbsent(name, n -> Minecraft.getInstance().getEntityModels()
                .bakeLayer(new ModelLayerLocation(Identifier.parse("fenvilia:exosuit/primitive/" + n), "main")));
        // The root is shared by every color of this part, so its pose is reset before each capture
        // and the snapshot never picks up state left over from an earlier build.
        root.getAllParts().forEach(ModelPart::resetPose);
        if (root.hasChild("head") && root.getChild("head").hasChild("exosuit_mask")) {
            // Swings the mask part to -110 degrees on X before the pose is captured, so every mesh
            // of a model with a head/exosuit_mask child keeps that rotation.
            root.getChild("head").getChild("exosuit_mask").xRot = (float) Math.toRadians(-110);
        }
        PoseSnapshotModel model = MODELS.computeIfAbsent(root, p -> new PoseSnapshotModel(p, RenderTypes::entityCutout));
        Identifier texture = Identifier.parse("fenvilia:textures/models/exosuit/primitive/"
                + (name.equals("stand") ? "stand_materials" : "materials") + ".png");
        if (!name.equals("stand")) {
            String key = name + "_" + color;
            // The tinted texture is generated from the shared materials sheet. Its transformer
            // region starts at 192 for glow meshes and at 0 for the others, and the generated id
            // is unique per name and color.
            ConfiguredTexture dynamic = TEXTURES.computeIfAbsent(key, k -> new ConfiguredTexture(texture.toString(),
                    Map.of(), List.of(new TintTransformer(Integer.toString(color), List.of(glow ? 192 : 0, 0, 32, 32))),
                    "fenvilia:generated/exosuit/stand_" + key));
            Mesh result = new Mesh(model, model.capture(), () -> texture(dynamic), glow);
            MESHES.put(meshKey, result);
            return result;
        }
        // The stand itself uses its own fixed texture and gets no tint.
        Mesh result = new Mesh(model, model.capture(), () -> texture, glow);
        MESHES.put(meshKey, result);
        return result;
    }

    /**
     * Resolves a generated texture and checks that its GPU image is 256×32. If it is not, the
     * texture is released and regenerated, at most once per second per id.
     */
    private static Identifier texture(ConfiguredTexture configured) {
        Minecraft mc = Minecraft.getInstance();
        Identifier id = configured.getTexture(DataContext.create());
        GpuTexture gpu = mc.getTextureManager().getTexture(id).getTexture();
        if (gpu == null || gpu.getWidth(0) != 256 || gpu.getHeight(0) != 32) {
            long now = Util.getMillis();
            // The default of Long.MIN_VALUE / 2 makes the difference huge without overflowing, so
            // the first failure always retries. For example, with the last retry at 4500 ms and
            // now at 5000 ms, the gap of 500 is under 1000 and the current id is returned
            // unchanged.
            if (now - TEXTURE_RETRIES.getOrDefault(id, Long.MIN_VALUE / 2) < 1000) return id;
            TEXTURE_RETRIES.put(id, now);
            mc.getTextureManager().release(id);
            return configured.getTexture(DataContext.create());
        }
        // Once the size matches, the id is dropped from the map so a later failure can retry
        // immediately.
        TEXTURE_RETRIES.remove(id);
        return id;
    }

    /**
     * Builds the per-frame View list. It is always stored, even empty when there is no level, so
     * submit never draws data left from a previous frame.
     */
    private static void extract(ExtractLevelRenderStateEvent e) {
        Minecraft mc = Minecraft.getInstance();
        ArrayList<View> views = new ArrayList<>();
        if (mc.level != null) {
            // Drops stands that were removed or that belong to a previous level before iterating.
            LOADED.removeIf(stand -> stand.isRemoved() || stand.getLevel() != mc.level);
            for (ExosuitStand s : LOADED) {
                // 4096 is 64 squared, so stands more than 64 blocks from the camera are skipped.
                if (s.center().distanceToSqr(e.getCamera().position()) > 4096) continue;
                ArrayList<Mesh> meshes = new ArrayList<>();
                meshes.add(mesh("stand", 0xFFFFFF, false));
                // Slots 0–3 are drawn only while the stand is unoccupied. Each valid part adds a
                // base mesh tinted with its first color and a "_glow" mesh tinted with its light
                // color.
                if (!s.occupied()) for (int n = 0; n < 4; n++) {
                    ItemStack item = s.getItem(n);
                    if (!ExosuitStand.valid(item, n)) continue;
                    SuitParts.Data d = item.get(SuitParts.DATA.get());
                    String name = SuitParts.PARTS.get(n);
                    meshes.add(mesh(name, d.colors().getFirst(), false));
                    meshes.add(mesh(name + "_glow", d.light(), true));
                    // Slot 1 may also carry a left and/or right flamethrower and a missile
                    // launcher, each drawn as an extra untinted mesh.
                    if (n == 1) for (boolean left : new boolean[]{true, false}) {
                        if (Flamethrowers.contains(item, left))
                            meshes.add(mesh("flamethrower_" + (left ? "left" : "right"), 0xFFFFFF, false));
                    }
                    if (n == 1 && MissileSystems.installed(item))
                        meshes.add(mesh("missile_launcher", 0xFFFFFF, false));
                }
                // The position is camera-relative for the pose stack. The yaw is 180 minus the
                // facing's Y rotation, and the light is sampled from the block above the stand's
                // position.
                views.add(new View(s.center().subtract(e.getCamera().position()),
                        180 - s.getBlockState().getValue(ExosuitStandBlock.FACING).toYRot(),
                        LightCoordsUtil.pack(mc.level.getBrightness(LightLayer.BLOCK, s.getBlockPos().above()),
                                mc.level.getBrightness(LightLayer.SKY, s.getBlockPos().above())), List.copyOf(meshes)));
            }
        }
        e.getRenderState().setRenderData(KEY, List.copyOf(views));
    }

    /**
     * Draws each View captured by extract, in list order.
     */
    private static void submit(SubmitCustomGeometryEvent e) {
        List<View> views = e.getLevelRenderState().getRenderData(KEY);
        if (views == null) return;
        for (View v : views) {
            PoseStack p = e.getPoseStack();
            // Lifts the origin 1.5 blocks; the scale of (-1, -1, 1) then flips X and Y.
            p.pushPose(); p.translate(v.pos.x, v.pos.y + 1.5, v.pos.z);
            p.mulPose(Axis.YP.rotationDegrees(v.yaw)); p.scale(-1, -1, 1);
            for (Mesh m : v.meshes)
                e.getSubmitNodeCollector().submitModel(m.model, m.pose, p,
                        m.glow ? RenderTypes.entityTranslucentEmissive(m.texture.get())
                               : RenderTypes.entityCutout(m.texture.get()),
                        m.glow ? 0x00F000F0 : v.light, OverlayTexture.NO_OVERLAY, 0, null);
            p.popPose();
        }
    }
}

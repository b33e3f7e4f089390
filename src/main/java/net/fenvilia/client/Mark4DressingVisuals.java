package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.exosuit.DressingMotion;
import net.threetag.palladium.client.model.PoseSnapshotModel;

/**
 * The Mark IV platform's sequence ({@link Mark4DressingPanels}): twelve robots around the 6x6
 * platform each bring panels straight in from their base and seat them on the body. Posing and
 * timing reuse {@link DressingVisuals} on the panels converted to its form.
 */
public final class Mark4DressingVisuals {
    /** Pixels a panel waits out from its seat, towards its robot, before it is carried in. */
    private static final double STAND_OFF = 12;
    /** Seconds before the carry starts that the robot picks the panel up. */
    private static final double PREPARE = 1.25;

    private Mark4DressingVisuals() {
    }

    /**
     * The Mark IV panels in the shared panel form: each waits {@link #STAND_OFF} pixels from its
     * seat in the direction of its robot's base.
     */
    static final List<DressingPanels.Panel> PANELS = Mark4DressingPanels.ALL.stream().map(panel -> {
        double[] base = Mark4DressingPanels.BASES[panel.robot()];
        double length = Math.max(1e-6, Math.hypot(base[0], base[1]));
        return new DressingPanels.Panel(panel.part(), panel.bone(), panel.parent(), panel.start(), panel.end(),
                base[0] / length * STAND_OFF, 0, base[1] / length * STAND_OFF,
                panel.gx(), panel.gy(), panel.gz(), panel.robot(), Math.max(0, panel.start() - PREPARE));
    }).toList();

    /**
     * Half-open window in the direction of travel, so a cue exactly on a tick boundary fires once:
     * (previous, current] forward, [current, previous) backward.
     */
    private static boolean crossed(double time, double previous, double current) {
        return current > previous ? time > previous && time <= current : time < previous && time >= current;
    }

    /**
     * Cues crossed between two timeline instants, in playback order. Dressing plays the hydraulic
     * pick-up, the seat and the lock of each panel; removal plays them backwards as unlock, grip and
     * hydraulic.
     */
    public static List<DressingAudio.Cue> cuesBetween(double previous, double current) {
        List<DressingAudio.Cue> out = new ArrayList<>();
        if (current == previous) return out;
        boolean removing = current < previous;
        DressingVisuals.Timing timing = DressingVisuals.timing(PANELS);
        for (DressingPanels.Panel panel : PANELS) {
            cue(out, panel.prepare(), panel.robot(), "hydraulic", previous, current);
            cue(out, panel.end() - timing.seat(), panel.robot(), removing ? "unlock" : "seat", previous, current);
            cue(out, panel.end() - timing.releaseStart(), panel.robot(), removing ? "grip" : "lock", previous, current);
        }
        out.sort(Comparator.comparingDouble(DressingAudio.Cue::time));
        if (removing) Collections.reverse(out);
        return out;
    }

    private static void cue(List<DressingAudio.Cue> out, double time, int robot, String sound, double previous, double current) {
        if (crossed(time, previous, current)) out.add(new DressingAudio.Cue(time, robot, sound));
    }

    private record Baked(ModelPart root, PoseSnapshotModel model) {
    }

    private record Mesh(PoseSnapshotModel model, PoseSnapshotModel.Snapshot pose) {
    }

    private record Frame(Vec3 pos, float yaw, int light, List<Mesh> meshes) {
    }

    private static final String[] PARTS = {"helmet", "chestplate", "leggings", "boots"};
    private static final ContextKey<List<Frame>> KEY = new ContextKey<>(Identifier.parse("fenvilia:mark4_dressing_motion"));
    private static final Identifier TEXTURE = Identifier.parse("fenvilia:textures/models/exosuit/dressing_mark4/armor.png");
    private static final Map<String, Baked> MODELS = new HashMap<>();

    private static Baked model(String name) {
        return MODELS.computeIfAbsent(name, n -> {
            ModelPart root = Minecraft.getInstance().getEntityModels()
                    .bakeLayer(new ModelLayerLocation(Identifier.parse("fenvilia:exosuit/dressing_mark4/" + n), "main"));
            return new Baked(root, new PoseSnapshotModel(root, RenderTypes::entityCutout));
        });
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        List<Frame> frames = new ArrayList<>();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (AbstractClientPlayer player : minecraft.level.players()) {
            DressingMotion.View view = DressingMotion.view(player);
            if (!view.active() || !view.mark4() || view.heavy() || view.mark5() || view.mark6() || !player.isAlive()
                    || view.center().distanceToSqr(event.getCamera().position()) > 64.0 * 64.0) continue;
            double seconds = view.seconds(minecraft.level.getGameTime() + partial);
            @SuppressWarnings("unchecked")
            var renderer = (AvatarRenderer<AbstractClientPlayer>) minecraft.getEntityRenderDispatcher().getPlayerRenderer(player);
            renderer.getModel().setupAnim(renderer.createRenderState(player, partial));
            PlayerModel playerModel = renderer.getModel();
            List<Mesh> meshes = new ArrayList<>();
            for (int part = 0; part < 4; part++) {
                if (view.parts().get(part).isEmpty()) continue;
                Baked baked = model(PARTS[part]);
                DressingVisuals.poseArmor(baked.root, part, seconds, playerModel, PANELS);
                meshes.add(new Mesh(baked.model, baked.model.capture()));
            }
            BlockPos above = BlockPos.containing(view.center()).above();
            int light = LightCoordsUtil.pack(minecraft.level.getBrightness(LightLayer.BLOCK, above),
                    minecraft.level.getBrightness(LightLayer.SKY, above));
            frames.add(new Frame(view.center().subtract(event.getCamera().position()), 180f - view.yaw(), light, List.copyOf(meshes)));
        }
        event.getRenderState().setRenderData(KEY, List.copyOf(frames));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(KEY);
        if (frames == null) return;
        for (Frame frame : frames) {
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            pose.translate(frame.pos.x, frame.pos.y, frame.pos.z);
            pose.mulPose(Axis.YP.rotationDegrees(frame.yaw));
            // Armour is flipped like entity models and scaled to 15/16 around the body.
            pose.scale(-0.9375f, -0.9375f, 0.9375f);
            pose.translate(0.0, -1.501, 0.0);
            for (Mesh mesh : frame.meshes) {
                event.getSubmitNodeCollector().submitModel(mesh.model, mesh.pose, pose, RenderTypes.entityCutout(TEXTURE),
                        frame.light, OverlayTexture.NO_OVERLAY, 0, null);
            }
            pose.popPose();
        }
    }

    /**
     * Registers the frame extraction and drawing; baked models are dropped when layer definitions
     * reload or the player leaves the server.
     */
    public static void register(IEventBus bus) {
        bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions event) -> MODELS.clear());
        NeoForge.EVENT_BUS.addListener(Mark4DressingVisuals::extract);
        NeoForge.EVENT_BUS.addListener(Mark4DressingVisuals::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> MODELS.clear());
    }
}

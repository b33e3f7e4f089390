package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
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
import org.joml.Vector3f;

/**
 * The standard dressing station's sequence: eight robots pick armour panels up, carry them onto
 * the player and seat them on the limbs. The posing helpers here are shared with the heavy and
 * Mark IV sequences, which pass their own panel lists.
 *
 * <p>A panel's timeline: the robot starts towards it at {@code prepare}, grips it {@link
 * Timing#reach()} later, holds it at its staging offset ({@code x, y, z} pixels from the seat, or
 * a {@link HeavyDressingPaths} route when the offset is zero) until {@code start}, carries it onto
 * the body by {@code end}, seats it {@link Timing#seat()} before {@code end} and lets go
 * {@link Timing#releaseStart()} before {@code end}. Removal plays the same timeline backwards.</p>
 */
public final class DressingVisuals {
    /** Robot base positions in the station's model space, pixels: even robots left, odd right. */
    private static final double[] ROBOT_Z = {-22, -22, -7, -7, 9, 9, 23, 23};
    private static final double ROBOT_X = 27;
    /** Height of the robots' grippers above the platform, pixels. */
    private static final double GRIP_Y = 18;
    /** Length of a robot arm from base to gripper, pixels. */
    private static final double ARM = 20;
    /** Seconds a robot takes to withdraw after letting go. */
    private static final double WITHDRAW = 1.2;
    /** Carry time of the standard panels, which the timing is scaled from. */
    private static final double STANDARD_CARRY = 3.5;
    private static final String[] PARTS = {"helmet", "chestplate", "leggings", "boots"};
    private static final Map<String, String> PLAYER_BONES = Map.of(
            "head", "head", "body", "body", "right_arm", "rightArm", "left_arm", "leftArm",
            "right_leg", "rightLeg", "left_leg", "leftLeg");

    private DressingVisuals() {
    }

    /**
     * Phase lengths of one carry, in seconds.
     *
     * @param grasp        how long the gripper takes to close on a panel
     * @param reach        from {@code prepare} until the gripper holds the panel
     * @param seat         before {@code end}, when the panel seats on the body
     * @param releaseStart before {@code end}, when the gripper starts to let go
     */
    public record Timing(double grasp, double reach, double seat, double releaseStart) {
    }

    /**
     * Timing for a panel set, scaled by its shortest carry against the standard 3.5-second carry
     * so every phase fits; the standard set grasps in 1 s and seats 0.45 s and releases 0.25 s
     * before arrival.
     */
    public static Timing timing(List<DressingPanels.Panel> panels) {
        double carry = STANDARD_CARRY;
        for (DressingPanels.Panel panel : panels) carry = Math.min(carry, panel.end() - panel.start());
        double scale = Math.max(0.05, carry / STANDARD_CARRY);
        return new Timing(scale, 1.0, 0.45 * scale, 0.25 * scale);
    }

    /** Smoothstep of where t lies between a and b: 0 at or before a, 1 at or after b. */
    public static double smooth(double a, double b, double t) {
        if (t >= b) return 1.0;
        if (t <= a) return 0.0;
        double x = (t - a) / (b - a);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Poses one armour part's panels for the instant: hidden before their robot grips them, held at
     * the staging offset, carried onto the body, seated after {@code end}. With a player model the
     * limb groups first copy the player's pose so the armour follows the body.
     *
     * @param root   the part's model root, with limb groups ({@code head}, {@code body}, ...)
     * @param part   0 helmet, 1 chestplate, 2 leggings, 3 boots
     * @param model  the player's posed model, or null to keep the limbs at rest
     * @param panels the sequence's panels; only those of the part are posed
     */
    public static void poseArmor(ModelPart root, int part, double seconds, PlayerModel model, List<DressingPanels.Panel> panels) {
        root.getAllParts().forEach(ModelPart::resetPose);
        if (model != null) {
            for (Map.Entry<String, String> limb : PLAYER_BONES.entrySet()) {
                if (!root.hasChild(limb.getKey())) continue;
                ModelPart from = playerPart(model, limb.getValue());
                ModelPart to = root.getChild(limb.getKey());
                to.x = from.x; to.y = from.y; to.z = from.z;
                to.xRot = from.xRot; to.yRot = from.yRot; to.zRot = from.zRot;
            }
        }
        Timing timing = timing(panels);
        for (DressingPanels.Panel panel : panels) {
            if (panel.part() != part || !root.hasChild(panel.parent())) continue;
            ModelPart parent = root.getChild(panel.parent());
            if (!parent.hasChild(panel.bone())) continue;
            ModelPart bone = parent.getChild(panel.bone());
            // Not yet picked up: the panel is still in the station, out of view.
            bone.visible = seconds >= panel.prepare() + timing.reach() - timing.grasp();
            if (!bone.visible) continue;
            Vector3f offset = offset(panel, seconds);
            bone.x += offset.x;
            bone.y += offset.y;
            bone.z += offset.z;
        }
    }

    private static ModelPart playerPart(PlayerModel model, String name) {
        return switch (name) {
            case "head" -> model.head;
            case "body" -> model.body;
            case "rightArm" -> model.rightArm;
            case "leftArm" -> model.leftArm;
            case "rightLeg" -> model.rightLeg;
            default -> model.leftLeg;
        };
    }

    /** How far, in pixels of its parent's space, a panel is from its seat at the instant. */
    static Vector3f offset(DressingPanels.Panel panel, double seconds) {
        double carried = smooth(panel.start(), panel.end(), seconds);
        if (panel.x() == 0 && panel.y() == 0 && panel.z() == 0) {
            // Heavy panels have no staging offset and follow a routed path from their robot.
            Vector3f pickup = new Vector3f((float) robotX(panel.robot()), (float) -GRIP_Y, (float) ROBOT_Z[panel.robot()]);
            return HeavyDressingPaths.route(panel.bone(), pickup, new Vector3f(), carried);
        }
        float left = (float) (1.0 - carried);
        return new Vector3f((float) panel.x() * left, (float) panel.y() * left, (float) panel.z() * left);
    }

    private static double robotX(int robot) {
        return robot % 2 == 0 ? -ROBOT_X : ROBOT_X;
    }

    /** The panel a robot handles at the instant, from picking it up until it has withdrawn. */
    private static DressingPanels.Panel carried(int robot, double seconds, List<DressingPanels.Panel> panels) {
        DressingPanels.Panel found = null;
        for (DressingPanels.Panel panel : panels) {
            if (panel.robot() == robot && seconds >= panel.prepare() && seconds < panel.end() + WITHDRAW
                    && (found == null || panel.prepare() > found.prepare())) found = panel;
        }
        return found;
    }

    /** Where the carried panel's geometry centre is, in the station's model space, or null. */
    static Vector3f contact(DressingPanels.Panel panel, List<ModelPart> armor) {
        ModelPart root = panel.part() < armor.size() ? armor.get(panel.part()) : null;
        if (root == null || !root.hasChild(panel.parent())) return null;
        ModelPart parent = root.getChild(panel.parent());
        if (!parent.hasChild(panel.bone())) return null;
        ModelPart bone = parent.getChild(panel.bone());
        Vector3f local = new Vector3f(bone.x + (float) panel.gx(), bone.y + (float) panel.gy(), bone.z + (float) panel.gz());
        local.rotateZ(parent.zRot).rotateY(parent.yRot).rotateX(parent.xRot);
        return local.add(parent.x, parent.y, parent.z);
    }

    /**
     * Turns each robot ({@code robot_0}..{@code robot_7}) towards the panel it carries and slides it
     * along its rail so its gripper reaches the panel; an idle robot rests at its base.
     *
     * @param armor the four posed armour roots; a null entry (an empty slot) is never targeted
     */
    public static void poseRobots(ModelPart robots, double seconds, List<ModelPart> armor, List<DressingPanels.Panel> panels) {
        for (int index = 0; index < ROBOT_Z.length; index++) {
            String name = "robot_" + index;
            if (!robots.hasChild(name)) continue;
            ModelPart robot = robots.getChild(name);
            robot.resetPose();
            DressingPanels.Panel panel = carried(index, seconds, panels);
            Vector3f target = panel == null ? null : contact(panel, armor);
            if (target == null) continue;
            Timing timing = timing(panels);
            // The robot eases in while reaching and back out while withdrawing.
            double engaged = smooth(panel.prepare(), panel.prepare() + timing.reach(), seconds)
                    * (1.0 - smooth(panel.end() - timing.releaseStart(), panel.end() + WITHDRAW, seconds));
            double baseX = robotX(index);
            double dx = target.x - baseX;
            double dz = target.z - ROBOT_Z[index];
            robot.yRot = (float) (Math.atan2(dx, dz) * engaged);
            // Slides along its rail (z) so the arm only has to cover the sideways distance.
            double reachZ = Math.clamp(dz, -ARM, ARM);
            robot.z += (float) ((dz - reachZ) * engaged);
        }
    }

    /**
     * Largest distance, in pixels, between a gripping robot's gripper and the geometry centre of
     * the panel it holds; 0 when every held panel is in reach.
     */
    public static double contactError(ModelPart robots, double seconds, List<ModelPart> armor, List<DressingPanels.Panel> panels) {
        Timing timing = timing(panels);
        double worst = 0;
        for (int index = 0; index < ROBOT_Z.length; index++) {
            String name = "robot_" + index;
            DressingPanels.Panel panel = carried(index, seconds, panels);
            if (panel == null || !robots.hasChild(name)) continue;
            // Only while the gripper is closed on the panel.
            if (seconds < panel.prepare() + timing.reach() || seconds > panel.end() - timing.releaseStart()) continue;
            Vector3f target = contact(panel, armor);
            if (target == null) continue;
            ModelPart robot = robots.getChild(name);
            double baseX = robotX(index) + robot.x;
            double baseZ = ROBOT_Z[index] + robot.z;
            double horizontal = Math.hypot(target.x - baseX, target.z - baseZ);
            double vertical = Math.abs(target.y - (robot.y - GRIP_Y));
            worst = Math.max(worst, Math.max(0, Math.hypot(horizontal, vertical) - ARM));
        }
        return worst;
    }

    private record Baked(ModelPart root, PoseSnapshotModel model) {
    }

    private record Mesh(PoseSnapshotModel model, PoseSnapshotModel.Snapshot pose, Identifier texture, boolean armor) {
    }

    private record Frame(Vec3 pos, float yaw, int light, List<Mesh> meshes) {
    }

    private static final ContextKey<List<Frame>> KEY = new ContextKey<>(Identifier.parse("fenvilia:dressing_motion"));
    private static final Identifier ARMOR_TEXTURE = Identifier.parse("fenvilia:textures/models/exosuit/dressing/armor.png");
    private static final Identifier MACHINERY = Identifier.parse("fenvilia:textures/models/exosuit/dressing/machinery.png");
    private static final Map<String, Baked> MODELS = new HashMap<>();

    private static Baked model(String name) {
        return MODELS.computeIfAbsent(name, n -> {
            ModelPart root = Minecraft.getInstance().getEntityModels()
                    .bakeLayer(new ModelLayerLocation(Identifier.parse("fenvilia:exosuit/dressing/" + n), "main"));
            return new Baked(root, new PoseSnapshotModel(root, RenderTypes::entityCutout));
        });
    }

    /** Captures the posed armour and robots of every standard dressing run near the camera. */
    private static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        List<Frame> frames = new ArrayList<>();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (AbstractClientPlayer player : minecraft.level.players()) {
            DressingMotion.View view = DressingMotion.view(player);
            // The other suit families draw their own sequences.
            if (!view.active() || view.heavy() || view.mark4() || view.mark5() || view.mark6() || !player.isAlive()
                    || view.station().distToCenterSqr(event.getCamera().position()) > 64.0 * 64.0) continue;
            double seconds = view.seconds(minecraft.level.getGameTime() + partial);
            @SuppressWarnings("unchecked")
            var renderer = (AvatarRenderer<AbstractClientPlayer>) minecraft.getEntityRenderDispatcher().getPlayerRenderer(player);
            renderer.getModel().setupAnim(renderer.createRenderState(player, partial));
            PlayerModel playerModel = renderer.getModel();
            List<Mesh> meshes = new ArrayList<>();
            List<ModelPart> references = new ArrayList<>();
            for (int part = 0; part < 4; part++) {
                Baked baked = model(PARTS[part]);
                poseArmor(baked.root, part, seconds, playerModel, DressingPanels.ALL);
                // Empty slots are passed as null so no robot reaches for a missing piece.
                references.add(view.parts().get(part).isEmpty() ? null : baked.root);
                if (!view.parts().get(part).isEmpty()) meshes.add(new Mesh(baked.model, baked.model.capture(), ARMOR_TEXTURE, true));
            }
            Baked robots = model("robots");
            poseRobots(robots.root, seconds, references, DressingPanels.ALL);
            meshes.add(new Mesh(robots.model, robots.model.capture(), MACHINERY, false));
            int light = LightCoordsUtil.pack(
                    minecraft.level.getBrightness(LightLayer.BLOCK, view.station().above()),
                    minecraft.level.getBrightness(LightLayer.SKY, view.station().above()));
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
            for (Mesh mesh : frame.meshes) {
                pose.pushPose();
                if (mesh.armor) {
                    // Armour is flipped like entity models and scaled to 15/16 around the body.
                    pose.scale(-0.9375f, -0.9375f, 0.9375f);
                    pose.translate(0.0, -1.501, 0.0);
                } else {
                    pose.translate(0.0, 1.5, 0.0);
                    pose.scale(-1f, -1f, 1f);
                }
                event.getSubmitNodeCollector().submitModel(mesh.model, mesh.pose, pose, RenderTypes.entityCutout(mesh.texture),
                        frame.light, OverlayTexture.NO_OVERLAY, 0, null);
                pose.popPose();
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
        NeoForge.EVENT_BUS.addListener(DressingVisuals::extract);
        NeoForge.EVENT_BUS.addListener(DressingVisuals::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> MODELS.clear());
    }
}

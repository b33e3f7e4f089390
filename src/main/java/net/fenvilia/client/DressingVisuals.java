package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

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
import org.joml.Vector3f;

/**
 * The standard dressing station's sequence: eight robots pick armour panels up, carry them onto
 * the player and seat them on the limbs. The posing helpers here are shared with the heavy and
 * Mark IV sequences, which pass their own panel lists; the model cache, the frame capture and
 * drawing and the cue helpers are shared with the Mark IV, V and VI sequences.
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
    /**
     * Robots sit at x = -27 (even indices) or +27 (odd indices); see robotX.
     */
    private static final double ROBOT_X = 27;
    /** Height of the robots' grippers above the platform, pixels. */
    private static final double GRIP_Y = 18;
    /** Length of a robot arm from base to gripper, pixels. */
    private static final double ARM = 20;
    /** Seconds a robot takes to withdraw after letting go. */
    private static final double WITHDRAW = 1.2;
    /** Carry time of the standard panels, which the timing is scaled from. */
    private static final double STANDARD_CARRY = 3.5;
    /** Model names of the four armour parts, in slot order. */
    static final String[] PARTS = {"helmet", "chestplate", "leggings", "boots"};
    /**
     * Maps this model's limb group names to PlayerModel fields for playerPart. Only these six
     * groups copy the player's pose.
     */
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
        // Starting from the standard carry keeps the scale at most 1. An empty list gives scale 1,
        // the standard timing.
        double carry = STANDARD_CARRY;
        for (DressingPanels.Panel panel : panels) carry = Math.min(carry, panel.end() - panel.start());
        // The 0.05 floor keeps phases above zero even when a carry has zero or negative length.
        // Example: shortest carry 1.75 s gives scale 0.5, so grasp 0.5 s, seat 0.225 s and release
        // 0.125 s before end.
        double scale = Math.max(0.05, carry / STANDARD_CARRY);
        // Reach stays 1 s at every scale; only grasp, seat and release shrink.
        return new Timing(scale, 1.0, 0.45 * scale, 0.25 * scale);
    }

    /** Smoothstep of where t lies between a and b: 0 at or before a, 1 at or after b. */
    public static double smooth(double a, double b, double t) {
        // Testing b first makes a zero-length window (a == b) a step at b, with no division by
        // zero.
        if (t >= b) return 1.0;
        if (t <= a) return 0.0;
        double x = (t - a) / (b - a);
        // The curve has zero slope at both ends. Example: x = 0.25 gives 0.15625, and x = 0.5
        // gives 0.5.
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
        // Models are cached and bones are shifted with += below. Without this reset, offsets would
        // pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        if (model != null) {
            for (Map.Entry<String, String> limb : PLAYER_BONES.entrySet()) {
                if (!root.hasChild(limb.getKey())) continue;
                ModelPart from = playerPart(model, limb.getValue());
                ModelPart to = root.getChild(limb.getKey());
                // Copies position and rotation only; scale and visibility keep the armour model's
                // own values.
                to.x = from.x; to.y = from.y; to.z = from.z;
                to.xRot = from.xRot; to.yRot = from.yRot; to.zRot = from.zRot;
            }
        }
        Timing timing = timing(panels);
        for (DressingPanels.Panel panel : panels) {
            // A panel whose group or bone is missing from this model is skipped, not treated as an
            // error.
            if (panel.part() != part || !root.hasChild(panel.parent())) continue;
            ModelPart parent = root.getChild(panel.parent());
            if (!parent.hasChild(panel.bone())) continue;
            ModelPart bone = parent.getChild(panel.bone());
            // Not yet picked up: the panel is still in the station, out of view.
            bone.visible = seconds >= panel.prepare() + timing.reach() - timing.grasp();
            if (!bone.visible) continue;
            Vector3f offset = offset(panel, seconds);
            // Added on top of the rest pose restored above.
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
            // Any unlisted name falls through to leftLeg. Callers pass only values from
            // PLAYER_BONES.
            default -> model.leftLeg;
        };
    }

    /** How far, in pixels of its parent's space, a panel is from its seat at the instant. */
    static Vector3f offset(DressingPanels.Panel panel, double seconds) {
        // Eased fraction of the carry, from 0 at start to 1 at end.
        double carried = smooth(panel.start(), panel.end(), seconds);
        // An exact zero offset selects the routed path. A staged panel with standOff 0, or with
        // its base at the origin, also lands here.
        if (panel.x() == 0 && panel.y() == 0 && panel.z() == 0) {
            // Heavy panels have no staging offset and follow a routed path from their robot.
            Vector3f pickup = new Vector3f((float) robotX(panel.robot()), (float) -GRIP_Y, (float) ROBOT_Z[panel.robot()]);
            return HeavyDressingPaths.route(panel.bone(), pickup, new Vector3f(), carried);
        }
        // The staging offset shrinks with the eased fraction. Example: x = 8 at carried 0.5 gives
        // 4.
        float left = (float) (1.0 - carried);
        return new Vector3f((float) panel.x() * left, (float) panel.y() * left, (float) panel.z() * left);
    }

    private static double robotX(int robot) {
        // Even robots stand at -27 on the left, odd ones at +27 on the right.
        return robot % 2 == 0 ? -ROBOT_X : ROBOT_X;
    }

    /** The panel a robot handles at the instant, from picking it up until it has withdrawn. */
    private static DressingPanels.Panel carried(int robot, double seconds, List<DressingPanels.Panel> panels) {
        DressingPanels.Panel found = null;
        for (DressingPanels.Panel panel : panels) {
            // If windows overlap, the latest prepare wins, so a robot turns to its next panel as
            // soon as that one begins. On equal prepares the earlier list entry is kept.
            if (panel.robot() == robot && seconds >= panel.prepare() && seconds < panel.end() + WITHDRAW
                    && (found == null || panel.prepare() > found.prepare())) found = panel;
        }
        return found;
    }

    /**
     * A robot-platform panel in the shared form: it waits {@code standOff} pixels from its seat
     * towards its robot's base ({@code base} x and z) and is picked up {@code prepare} seconds
     * before its carry starts, never before the sequence does.
     */
    static DressingPanels.Panel staged(int part, String bone, String parent, int robot, double start, double end,
                                       double gx, double gy, double gz, double[] base, double standOff, double prepare) {
        // The 1e-6 floor avoids dividing by zero for a base at the origin; that base then yields a
        // zero offset. Example: base (3, 4) with standOff 10 gives offset (6, 0, 8).
        double length = Math.max(1e-6, Math.hypot(base[0], base[1]));
        // The staging y offset is always 0, so panels wait level with their seat. Prepare is
        // clamped at time 0.
        return new DressingPanels.Panel(part, bone, parent, start, end, base[0] / length * standOff, 0, base[1] / length * standOff,
                gx, gy, gz, robot, Math.max(0, start - prepare));
    }

    /** Where the carried panel's geometry centre is, in the station's model space, or null. */
    static Vector3f contact(DressingPanels.Panel panel, List<ModelPart> armor) {
        // An out-of-range part or an empty (null) slot gives no contact, so the robot stays idle.
        ModelPart root = panel.part() < armor.size() ? armor.get(panel.part()) : null;
        if (root == null || !root.hasChild(panel.parent())) return null;
        ModelPart parent = root.getChild(panel.parent());
        if (!parent.hasChild(panel.bone())) return null;
        ModelPart bone = parent.getChild(panel.bone());
        // gx, gy, gz move from the bone's origin to the geometry centre of the panel.
        Vector3f local = new Vector3f(bone.x + (float) panel.gx(), bone.y + (float) panel.gy(), bone.z + (float) panel.gz());
        // Only the parent group's rotation and position are applied; the bone's own rotation is
        // not.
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
            // The model is cached and yRot and z are changed below, so each frame must start from
            // rest.
            robot.resetPose();
            DressingPanels.Panel panel = carried(index, seconds, panels);
            Vector3f target = panel == null ? null : contact(panel, armor);
            // An idle robot, or one whose panel has no contact, keeps the rest pose it was just
            // reset to.
            if (target == null) continue;
            Timing timing = timing(panels);
            // The robot eases in while reaching and back out while withdrawing.
            double engaged = smooth(panel.prepare(), panel.prepare() + timing.reach(), seconds)
                    * (1.0 - smooth(panel.end() - timing.releaseStart(), panel.end() + WITHDRAW, seconds));
            double baseX = robotX(index);
            double dx = target.x - baseX;
            double dz = target.z - ROBOT_Z[index];
            // Yaw is measured from +z toward +x and scaled by engagement, so the robot turns in
            // gradually.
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
            // This reads the slide that poseRobots applied, so poseRobots must run for the same
            // instant first.
            double baseX = robotX(index) + robot.x;
            double baseZ = ROBOT_Z[index] + robot.z;
            double horizontal = Math.hypot(target.x - baseX, target.z - baseZ);
            // The gripper sits GRIP_Y above the robot's origin, which is -GRIP_Y in model space.
            double vertical = Math.abs(target.y - (robot.y - GRIP_Y));
            // Anything within arm length counts as reached. Example: horizontal 16 and vertical 12
            // make 20, which gives error 0.
            worst = Math.max(worst, Math.max(0, Math.hypot(horizontal, vertical) - ARM));
        }
        return worst;
    }

    /**
     * Half-open window in the direction of travel, so a cue exactly on a tick boundary fires once:
     * (previous, current] forward, [current, previous) backward.
     */
    private static boolean crossed(double time, double previous, double current) {
        // When current equals previous, neither branch can match, so a paused step fires no cue.
        return current > previous ? time > previous && time <= current : time < previous && time >= current;
    }

    /** Adds the cue of a robot (-1 for the station) when the step from previous to current crosses its time. */
    static void cue(List<DressingAudio.Cue> out, double time, int robot, String sound, double previous, double current) {
        // Robot -1 marks a cue from the station itself rather than from a robot.
        if (crossed(time, previous, current)) out.add(new DressingAudio.Cue(time, robot, sound));
    }

    /** Puts cues in playback order: by time, and backwards when removing. */
    static List<DressingAudio.Cue> inPlaybackOrder(List<DressingAudio.Cue> out, boolean removing) {
        out.sort(Comparator.comparingDouble(DressingAudio.Cue::time));
        // The sort is stable, so cues with equal times keep insertion order, and reversing flips
        // that order too.
        if (removing) Collections.reverse(out);
        return out;
    }

    /** A baked dressing model: the root the sequences pose and the snapshot model that draws it. */
    record Baked(ModelPart root, PoseSnapshotModel model) {
        /** The model as posed now, to be drawn with the texture as armour or as machinery. */
        Mesh capture(Identifier texture, boolean armor) {
            // Captures the pose now. The cached root is posed again for the next run or frame, and
            // this snapshot is not affected.
            return new Mesh(model, model.capture(), texture, armor);
        }
    }

    /**
     * One posed model of a frame. Armour is flipped like entity models and scaled to 15/16 around
     * the body; machinery is drawn at full size from the platform.
     */
    record Mesh(PoseSnapshotModel model, PoseSnapshotModel.Snapshot pose, Identifier texture, boolean armor) {
    }

    /**
     * One dressing run to draw: its anchor relative to the camera, its facing in degrees, its light,
     * the instant, its meshes and what its suit family adds (the Mark VI arms), or null.
     */
    record Frame<E>(Vec3 pos, float yaw, int light, double seconds, List<Mesh> meshes, E extra) {
    }

    /**
     * Where a run is drawn: the point kept within 64 blocks of the camera, the point the frame is
     * centred on, the facing in degrees and the block whose light the frame takes.
     */
    record Anchor(Vec3 near, Vec3 pos, float yaw, BlockPos lightAt) {
        /** At a standard station: culled and lit at the station block, centred on the held player. */
        static Anchor station(AbstractClientPlayer player, DressingMotion.View view) {
            return new Anchor(Vec3.atCenterOf(view.station()), view.center(), view.yaw(), view.station().above());
        }

        /** At the held player: culled, centred and lit there. */
        static Anchor center(AbstractClientPlayer player, DressingMotion.View view) {
            Vec3 center = view.center();
            return new Anchor(center, center, view.yaw(), BlockPos.containing(center).above());
        }
    }

    /** The baked models of one dressing folder, {@code fenvilia:exosuit/<folder>/<name>}, kept until cleared. */
    static final class Models {
        private final String folder;
        private final Map<String, Baked> baked = new HashMap<>();

        Models(String folder) {
            this.folder = folder;
        }

        /** The named model, baked on first use. */
        Baked get(String name) {
            // Baked from layer fenvilia:exosuit/<folder>/<name> with layer name main, then kept
            // until clear.
            return baked.computeIfAbsent(name, n -> {
                ModelPart root = Minecraft.getInstance().getEntityModels()
                        .bakeLayer(new ModelLayerLocation(Identifier.parse("fenvilia:exosuit/" + folder + "/" + n), "main"));
                return new Baked(root, new PoseSnapshotModel(root, RenderTypes::entityCutout));
            });
        }

        /** Drops every baked model so they bake again from the current layer definitions. */
        void clear() {
            // The next get after this bakes again from the current layer definitions.
            baked.clear();
        }
    }

    /** How a suit family poses one armour part's root for the instant. */
    @FunctionalInterface
    interface PartPosing {
        void pose(ModelPart root, int part);
    }

    /** How a suit family poses one run's models for the instant. */
    @FunctionalInterface
    interface Posing<E> {
        /**
         * Poses the run's models, adds those to draw to {@code meshes} and returns what the family
         * adds to the frame, or null.
         */
        E pose(DressingMotion.View view, double seconds, PlayerModel model, List<Mesh> meshes);
    }

    /** What a suit family draws of a frame besides its meshes, in the frame's turned space. */
    @FunctionalInterface
    interface Layer<E> {
        void submit(SubmitCustomGeometryEvent event, PoseStack pose, Frame<E> frame);
    }

    /**
     * Poses a run's worn armour parts and captures each as an armour mesh with the texture.
     *
     * @return the four part roots in slot order, null for an empty slot, which is neither posed nor
     *         drawn
     */
    static List<ModelPart> poseWorn(Models models, DressingMotion.View view, Identifier texture, List<Mesh> meshes, PartPosing posing) {
        List<ModelPart> roots = new ArrayList<>();
        // Always returns four entries, so a list index equals the part number.
        for (int part = 0; part < 4; part++) {
            if (view.parts().get(part).isEmpty()) {
                roots.add(null);
                continue;
            }
            Baked baked = models.get(PARTS[part]);
            posing.pose(baked.root, part);
            roots.add(baked.root);
            meshes.add(baked.capture(texture, true));
        }
        return roots;
    }

    /**
     * Captures the runs of one suit family near the camera under the key: for each, the wearer's
     * player model is posed first, then the family poses its models for the instant.
     *
     * @param family    whether a view's run is the family's to draw
     * @param anchoring where a run is drawn
     */
    static <E> void extractFrames(ExtractLevelRenderStateEvent event, ContextKey<List<Frame<E>>> key, Predicate<DressingMotion.View> family,
                                  BiFunction<AbstractClientPlayer, DressingMotion.View, Anchor> anchoring, Posing<E> posing) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level, nothing is stored, and submitFrames finds no data to draw.
        if (minecraft.level == null) return;
        List<Frame<E>> frames = new ArrayList<>();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().position();
        for (AbstractClientPlayer player : minecraft.level.players()) {
            DressingMotion.View view = DressingMotion.view(player);
            if (!view.active() || !family.test(view) || !player.isAlive()) continue;
            Anchor anchor = anchoring.apply(player, view);
            // Compares squared distances against 64 squared, so no square root is taken.
            if (anchor.near().distanceToSqr(camera) > 64.0 * 64.0) continue;
            double seconds = view.seconds(minecraft.level.getGameTime() + partial);
            @SuppressWarnings("unchecked")
            var renderer = (AvatarRenderer<AbstractClientPlayer>) minecraft.getEntityRenderDispatcher().getPlayerRenderer(player);
            // The player model is shared by the renderer. It must be posed for this player before
            // poseArmor copies its limbs, and before the next player overwrites it.
            renderer.getModel().setupAnim(renderer.createRenderState(player, partial));
            List<Mesh> meshes = new ArrayList<>();
            E extra = posing.pose(view, seconds, renderer.getModel(), meshes);
            int light = LightCoordsUtil.pack(minecraft.level.getBrightness(LightLayer.BLOCK, anchor.lightAt()),
                    minecraft.level.getBrightness(LightLayer.SKY, anchor.lightAt()));
            // The position is stored relative to the camera. The meshes are copied, so later
            // additions cannot change the frame.
            frames.add(new Frame<>(anchor.pos().subtract(camera), 180f - anchor.yaw(), light, seconds, List.copyOf(meshes), extra));
        }
        // Stored even when empty, which replaces the previous frame's list.
        event.getRenderState().setRenderData(key, List.copyOf(frames));
    }

    /**
     * Draws the frames captured under the key: each at its anchor, turned to its facing, with what
     * the family draws under and over its meshes (either may be null).
     */
    static <E> void submitFrames(SubmitCustomGeometryEvent event, ContextKey<List<Frame<E>>> key, Layer<E> under, Layer<E> over) {
        List<Frame<E>> frames = event.getLevelRenderState().getRenderData(key);
        if (frames == null) return;
        for (Frame<E> frame : frames) {
            PoseStack pose = event.getPoseStack();
            // Pushing and popping around each frame and each mesh keeps one transform from leaking
            // into the next.
            pose.pushPose();
            pose.translate(frame.pos.x, frame.pos.y, frame.pos.z);
            pose.mulPose(Axis.YP.rotationDegrees(frame.yaw));
            if (under != null) under.submit(event, pose, frame);
            for (Mesh mesh : frame.meshes) {
                pose.pushPose();
                if (mesh.armor) {
                    // Armour is flipped like entity models and scaled to 15/16 around the body.
                    pose.scale(-0.9375f, -0.9375f, 0.9375f);
                    pose.translate(0.0, -1.501, 0.0);
                } else {
                    // The offset is applied before the flip, so 1.5 blocks (24 pixels) lifts the
                    // model's origin to the platform.
                    pose.translate(0.0, 1.5, 0.0);
                    pose.scale(-1f, -1f, 1f);
                }
                event.getSubmitNodeCollector().submitModel(mesh.model, mesh.pose, pose, RenderTypes.entityCutout(mesh.texture),
                        frame.light, OverlayTexture.NO_OVERLAY, 0, null);
                pose.popPose();
            }
            if (over != null) over.submit(event, pose, frame);
            pose.popPose();
        }
    }

    private static final ContextKey<List<Frame<Void>>> KEY = new ContextKey<>(Identifier.parse("fenvilia:dressing_motion"));
    private static final Identifier ARMOR_TEXTURE = Identifier.parse("fenvilia:textures/models/exosuit/dressing/armor.png");
    private static final Identifier MACHINERY = Identifier.parse("fenvilia:textures/models/exosuit/dressing/machinery.png");
    private static final Models MODELS = new Models("dressing");

    /** Captures the posed armour and robots of every standard dressing run near the camera. */
    private static void extract(ExtractLevelRenderStateEvent event) {
        // The other suit families draw their own sequences.
        extractFrames(event, KEY, view -> !view.heavy() && !view.mark4() && !view.mark5() && !view.mark6(), Anchor::station,
                (view, seconds, playerModel, meshes) -> {
                    // Empty slots are passed as null so no robot reaches for a missing piece.
                    List<ModelPart> references = poseWorn(MODELS, view, ARMOR_TEXTURE, meshes,
                            (root, part) -> poseArmor(root, part, seconds, playerModel, DressingPanels.ALL));
                    // Robots are posed after the armour, because contact reads the bone positions
                    // of the armour just posed.
                    Baked robots = MODELS.get("robots");
                    poseRobots(robots.root, seconds, references, DressingPanels.ALL);
                    meshes.add(robots.capture(MACHINERY, false));
                    return null;
                });
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        submitFrames(event, KEY, null, null);
    }

    /**
     * Registers the frame extraction and drawing; baked models are dropped when layer definitions
     * reload or the player leaves the server.
     */
    public static void register(IEventBus bus) {
        // Layer definitions are registered on the mod bus; the other listeners are on the game
        // bus.
        bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions event) -> MODELS.clear());
        NeoForge.EVENT_BUS.addListener(DressingVisuals::extract);
        NeoForge.EVENT_BUS.addListener(DressingVisuals::submit);
        // Clearing on logout makes the next session bake fresh models.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> MODELS.clear());
    }
}

package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.exosuit.DressingMotion;
import org.joml.Vector3f;

/**
 * The Mark VI sequence: a ring ({@link Mark6RingMesh}) slides down around the wearer and tips over
 * the body, and thirteen arms reaching from it ({@link Mark6ArmRoute}) seat the panels of {@link
 * Mark6DressingPanels}, routed around the ring, the head, the body and each other. The sequence
 * runs 26 seconds and follows the wearer; its frames are captured and drawn by {@link
 * DressingVisuals}.
 */
public final class Mark6DressingVisuals {
    /** Pixels a panel waits out from its seat, towards its arm's base, before it is carried in. */
    private static final double STAND_OFF = 10;
    /** Seconds before the carry starts that the arm takes the panel. */
    private static final double PREPARE = 1.0;
    /** Height of the arms' shoulders on the ring, pixels (Y down). */
    private static final float SHOULDER_Y = 6F;

    private Mark6DressingVisuals() {
    }

    /**
     * Quintic ease of where t lies between a and b: 0 at or before a, 1 at or after b, with flat
     * slope and curvature at both ends; halfway gives 0.5.
     */
    public static double ease(double a, double b, double t) {
        if (t >= b) return 1.0;
        if (t <= a) return 0.0;
        double x = (t - a) / (b - a);
        return x * x * x * (10 + x * (-15 + 6 * x));
    }

    /**
     * The ring's tilt about its hinge, radians: upright while it slides in, tipped a quarter turn
     * over the body from 2.1 to 3.4 s, and back upright from 22.9 to 24.2 s before it slides away.
     */
    public static double foldAngle(double t) {
        // The ring is fully tipped at -pi/2 from 3.4 s to 22.9 s. At 2.75 s, halfway through the
        // tip, it is at -pi/4.
        return -Math.PI / 2.0 * (ease(2.1, 3.4, t) - ease(22.9, 24.2, t));
    }

    /** The Mark VI panels in the shared panel form, each waiting towards its arm's base. */
    static final List<DressingPanels.Panel> PANELS = Mark6DressingPanels.ALL.stream()
            .map(panel -> DressingVisuals.staged(panel.part(), panel.bone(), panel.parent(), panel.robot(), panel.start(), panel.end(),
                    panel.gx(), panel.gy(), panel.gz(), Mark6DressingPanels.BASES[panel.robot()], STAND_OFF, PREPARE))
            .toList();

    /**
     * Cues crossed between two timeline instants, in playback order: the ring latching as it
     * arrives and leaves, and for each panel the grip, seat and lock of its arm (unlock and grip
     * when removing); the helmet panels close the mask.
     */
    public static List<DressingAudio.Cue> cuesBetween(double previous, double current) {
        List<DressingAudio.Cue> out = new ArrayList<>();
        if (current == previous) return out;
        boolean removing = current < previous;
        // The ring latches when it starts to tip over and again once it is back upright.
        for (double time : new double[]{2.1, 24.2}) DressingVisuals.cue(out, time, -1, "hatch_latch", previous, current);
        DressingVisuals.Timing timing = DressingVisuals.timing(PANELS);
        double mask = -1;
        for (DressingPanels.Panel panel : PANELS) {
            // Dressing grips the panel at its prepare time; removal plays the hydraulic there
            // instead.
            DressingVisuals.cue(out, panel.prepare(), panel.robot(), removing ? "hydraulic" : "grip", previous, current);
            DressingVisuals.cue(out, panel.end() - timing.seat(), panel.robot(), removing ? "unlock" : "seat", previous, current);
            DressingVisuals.cue(out, panel.end() - timing.releaseStart(), panel.robot(), removing ? "grip" : "lock", previous, current);
            // Part 0 is the helmet. The mask closes at the last helmet panel's arrival.
            if (panel.part() == 0) mask = Math.max(mask, panel.end());
        }
        if (mask >= 0) DressingVisuals.cue(out, mask, -1, "mask_close", previous, current);
        return DressingVisuals.inPlaybackOrder(out, removing);
    }

    /**
     * Routes every arm that holds a panel at the instant, in arm order, as its shoulder, elbow,
     * wrist and grip points; each later arm keeps clear of the ones already placed.
     */
    static List<Vector3f[]> arms(double time, List<ModelPart> armor) {
        List<Vector3f[]> chains = new ArrayList<>();
        List<Mark6ArmRoute.Segment> occupied = new ArrayList<>();
        DressingVisuals.Timing timing = DressingVisuals.timing(PANELS);
        // Arms are routed in index order, so lower-numbered arms are placed first and later ones
        // route around them.
        for (int robot = 0; robot < Mark6DressingPanels.BASES.length; robot++) {
            DressingPanels.Panel held = null;
            for (DressingPanels.Panel panel : PANELS) {
                // An arm holds a panel from its prepare time until the release offset before it
                // seats. If windows overlap, the last matching panel in PANELS wins.
                if (panel.robot() == robot && time >= panel.prepare() && time <= panel.end() - timing.releaseStart()) held = panel;
            }
            Vector3f grip = held == null ? null : DressingVisuals.contact(held, armor);
            // Arms with no held panel, or no contact point on it, are skipped and draw nothing.
            if (grip == null) continue;
            double[] base = Mark6DressingPanels.BASES[robot];
            // The base gives x and z, and every shoulder sits at the same ring height.
            Vector3f shoulder = new Vector3f((float) base[0], SHOULDER_Y, (float) base[1]);
            // The hand points from the shoulder's side towards the panel, six pixels long.
            Vector3f ideal = new Vector3f(grip).sub(shoulder).normalize(6.0F);
            // The hint is -Y, which points up in these Y-down pixels.
            Vector3f bend = new Vector3f(0F, -1F, 0F);
            // Runs from 0 to 1 over the held panel's carry.
            double work = ease(held.start(), held.end(), time);
            Mark6ArmRoute.Chain chain = Mark6ArmRoute.solve(shoulder, grip, ideal, bend, work, time, occupied);
            chains.add(new Vector3f[]{shoulder, chain.elbow(), chain.wrist(), grip});
            // Segments are recorded only after solving, so an arm never has to avoid itself.
            occupied.add(new Mark6ArmRoute.Segment(shoulder, chain.elbow()));
            occupied.add(new Mark6ArmRoute.Segment(chain.elbow(), chain.wrist()));
            occupied.add(new Mark6ArmRoute.Segment(chain.wrist(), grip));
        }
        return chains;
    }

    private static final ContextKey<List<DressingVisuals.Frame<List<Vector3f[]>>>> KEY =
            new ContextKey<>(Identifier.parse("fenvilia:mark6_dressing_motion"));
    private static final Identifier TEXTURE = Identifier.parse("fenvilia:textures/models/exosuit/dressing6/armor.png");
    private static final Identifier MACHINERY = Identifier.parse("fenvilia:textures/models/exosuit/dressing6/machinery.png");
    private static final DressingVisuals.Models MODELS = new DressingVisuals.Models("dressing6");

    /** The Mark VI sequence follows the wearer rather than a station. */
    private static DressingVisuals.Anchor wearer(AbstractClientPlayer player, DressingMotion.View view) {
        // The sequence is anchored at the player's position and body yaw, so it moves with the
        // wearer.
        return new DressingVisuals.Anchor(player.position(), player.position(), player.yBodyRot, player.blockPosition().above());
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        DressingVisuals.extractFrames(event, KEY, DressingMotion.View::mark6, Mark6DressingVisuals::wearer,
                (view, seconds, playerModel, meshes) -> {
                    List<ModelPart> references = DressingVisuals.poseWorn(MODELS, view, TEXTURE, meshes,
                            (root, part) -> DressingVisuals.poseArmor(root, part, seconds, playerModel, PANELS));
                    // The frame keeps an unmodifiable list of chains.
                    return List.copyOf(arms(seconds, references));
                });
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        DressingVisuals.submitFrames(event, KEY,
                (e, pose, frame) -> Mark6RingMesh.submit(e, pose, frame.seconds(), frame.light()), Mark6DressingVisuals::submitArms);
    }

    /** Draws the frame's arms as thin bones, in the ring's space. */
    private static void submitArms(SubmitCustomGeometryEvent event, PoseStack pose, DressingVisuals.Frame<List<Vector3f[]>> frame) {
        // With no arms, nothing is pushed or submitted.
        if (frame.extra().isEmpty()) return;
        pose.pushPose();
        // Arm points are model pixels, Y down, like the ring.
        pose.translate(0.0, 1.5, 0.0);
        pose.scale(-0.0625F, -0.0625F, 0.0625F);
        event.getSubmitNodeCollector().submitCustomGeometry(pose, RenderTypes.entityCutout(MACHINERY), (matrix, buffer) -> {
            for (Vector3f[] arm : frame.extra()) {
                for (int n = 0; n + 1 < arm.length; n++) {
                    Vector3f a = arm[n], b = arm[n + 1];
                    // Two crossed strips, one pixel wide, make each bone visible from any side.
                    for (Vector3f side : new Vector3f[]{new Vector3f(0.5F, 0F, 0F), new Vector3f(0F, 0F, 0.5F)}) {
                        Vector3f[] corners = {new Vector3f(a).sub(side), new Vector3f(b).sub(side),
                                new Vector3f(b).add(side), new Vector3f(a).add(side)};
                        for (int c = 0; c < 4; c++) {
                            // U spans 0 to 0.0625 along the bone, and V spans 0 to 0.25 across it.
                            // The normal is fixed at +Y for every quad.
                            buffer.addVertex(matrix, corners[c].x, corners[c].y, corners[c].z).setColor(-1)
                                    .setUv(c == 1 || c == 2 ? 0.0625F : 0F, c >= 2 ? 0.25F : 0F)
                                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(frame.light())
                                    .setNormal(matrix, 0F, 1F, 0F);
                        }
                    }
                }
            }
        });
        pose.popPose();
    }

    /**
     * Registers the frame extraction and drawing; baked models are dropped when layer definitions
     * reload or the player leaves the server.
     */
    public static void register(IEventBus bus) {
        // Layer definitions come on the mod bus; the frame events and logout come on the NeoForge
        // bus.
        bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions event) -> MODELS.clear());
        NeoForge.EVENT_BUS.addListener(Mark6DressingVisuals::extract);
        NeoForge.EVENT_BUS.addListener(Mark6DressingVisuals::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> MODELS.clear());
    }
}

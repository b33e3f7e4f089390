/*
 * Shows the personal AI's sensor feed as a text panel and as square brackets drawn around targets
 * in the world. Sensor frames arrive through receive, which stores the latest frame together with
 * the client level it arrived in and resets an age counter. A client tick listener discards the
 * frame when it grows stale and clears all state when the level changes or the player dies. Each
 * frame, extract turns the sensor marks, shoulder-gun targets and grenade orders into
 * camera-relative brackets and stores them in the level render state under KEY. submit then reads
 * them back and draws them, while render draws the text panel.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.ai.AIHudLayout;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.ai.AILocations;
import net.fenvilia.ai.AISensors;
import net.fenvilia.power.exosuit.PropulsionGrenades;
import net.fenvilia.power.exosuit.ShoulderGuns;
import net.fenvilia.power.exosuit.SuitTelemetry;

/** GUI layer and world-space target brackets for the personal AI sensor feed. */
public final class AISensorHud implements GuiLayer {
    /**
     * Work lines from the last frame, trimmed to 222 pixels once on arrival rather than on every
     * render; render trims them again to the panel width.
     */
    private static List<String> workText = List.of();
    /**
     * Carries the bracket list from extract to submit through the level render state.
     */
    private static final ContextKey<List<Bracket>> KEY = new ContextKey<>(Identifier.parse("fenvilia:ai_sensor_marks"));
    private static AISensors frame;
    /**
     * The client level that was current when the last frame arrived; it is compared only by
     * reference, so a frame from an earlier level is never drawn.
     */
    private static Object level;
    /**
     * Client ticks since the last frame arrived; receive resets it to 0.
     */
    private static int age;

    /**
     * Besides storing the frame, this hands the frame's visibility flag to AIHud.remoteVisible,
     * which clear later resets to true.
     */
    public static void receive(AISensors next) {
        frame = next;
        workText = next.work().stream().map(line -> Minecraft.getInstance().font.plainSubstrByWidth(line, 222)).toList();
        age = 0; level = Minecraft.getInstance().level; AIHud.remoteVisible = next.visible();
    }
    public static AISensors frame() { return frame; }
    public static void clear() { frame = null; workText = List.of(); level = null; age = 0; AIHud.remoteVisible = true; }

    public static void register(IEventBus bus) {
        AISensors.receiver = AISensorHud::receive;
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            var minecraft = Minecraft.getInstance();
            // A level change, a missing player or a dead player clears everything. Otherwise the
            // frame alone is dropped on the 51st tick without a new one, and workText and
            // remoteVisible keep their values.
            if (frame != null && (minecraft.level != level || minecraft.player == null || !minecraft.player.isAlive())) clear();
            else if (frame != null && ++age > 50) { frame = null; age = 0; }
        });
        NeoForge.EVENT_BUS.addListener(AISensorHud::extract);
        NeoForge.EVENT_BUS.addListener(AISensorHud::submit);
        // The GUI layer is registered on the mod bus passed in, and every other listener goes on
        // the game bus.
        bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(Identifier.parse("fenvilia:ai_sensors"), new AISensorHud()));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /**
     * center is relative to the camera, and width is half the side of the square, so the corners
     * sit at plus and minus width along each axis. selected adds a centre cross.
     */
    private record Bracket(Vec3 center, float width, int color, boolean selected) {}

    private static void extract(ExtractLevelRenderStateEvent event) {
        var minecraft = Minecraft.getInstance();
        List<Bracket> marks = new ArrayList<>();
        // When the panel is hidden an empty list is still stored, so submit returns early and
        // brackets from the previous frame are not redrawn.
        if (AIHud.passiveVisible() && AIHudLayout.panel(minecraft.player, "sensors").visible()) {
            List<AISensors.Mark> selected = new ArrayList<>(ShoulderGuns.targets(minecraft.player));
            // A grenade aimed at a point gets a fixed 0.23 bracket nudged 0.04 toward the camera.
            // A grenade aimed at an entity becomes a red selected mark and goes through the same
            // entity path as the gun targets.
            for (var grenade : PropulsionGrenades.orders(minecraft.player)) if (grenade.entity().equals(PropulsionGrenades.Order.NONE)) {
                var center = grenade.point().add(event.getCamera().position().subtract(grenade.point()).normalize().scale(0.04)).subtract(event.getCamera().position());
                marks.add(new Bracket(center, 0.23f, 0xff3333, true));
            } else selected.add(new AISensors.Mark(grenade.id(), grenade.entity(), 0xff3333));
            // Sensor marks go in first and selected marks second. A target in both keeps its
            // original position in the order but takes the selected mark's colour.
            Map<UUID, AISensors.Mark> candidates = new LinkedHashMap<>();
            if (frame != null && frame.visible() && minecraft.level == level) for (var mark : frame.marks()) candidates.put(mark.uuid(), mark);
            for (var mark : selected) candidates.put(mark.uuid(), mark);
            Set<UUID> selectedIds = selected.stream().map(AISensors.Mark::uuid).collect(Collectors.toSet());
            for (var mark : candidates.values()) {
                Entity target = minecraft.level.getEntity(mark.id());
                // The lookup uses the mark's numeric id, and the UUID check rejects a different
                // entity that now holds that id.
                if (target == null || !target.getUUID().equals(mark.uuid()) || !target.isAlive() || target.isInvisibleTo(minecraft.player)) continue;
                var interpolated = target.getPosition(event.getDeltaTracker().getGameTimeDeltaPartialTick(false)).add(0, target.getBbHeight() * 0.5, 0);
                var toward = event.getCamera().position().subtract(interpolated).normalize();
                // Push the bracket out by the box's projected half extents towards the camera so it sits in front of the target.
                double clearance = (Math.abs(toward.x) + Math.abs(toward.z)) * target.getBbWidth() * 0.5
                        + Math.abs(toward.y) * target.getBbHeight() * 0.5 + 0.08;
                // Example: a camera level with the target along x gives toward (1,0,0). For a box
                // 0.6 wide, clearance is 1×0.6×0.5 + 0 + 0.08 = 0.38.
                Vec3 center = interpolated.add(toward.scale(clearance)).subtract(event.getCamera().position());
                // The half-width follows the box, clamped: a 0.6-wide mob gives 0.27, and a
                // 2.0-wide one gives 0.9, which is capped at 0.70.
                marks.add(new Bracket(center, Math.clamp(target.getBbWidth() * 0.45f, 0.18f, 0.70f), mark.color(), selectedIds.contains(mark.uuid())));
            }
        }
        event.getRenderState().setRenderData(KEY, List.copyOf(marks));
    }

    /**
     * Each bracket uses a horizontal right vector perpendicular to the camera-to-target direction
     * and world up as its vertical axis, so the squares turn to face the camera only about the
     * vertical axis.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        var marks = event.getLevelRenderState().getRenderData(KEY);
        if (marks == null || marks.isEmpty()) return;
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), RenderTypes.debugQuads(), (pose, buffer) -> {
            for (Bracket mark : marks) {
                Vec3 right = mark.center.scale(-1).cross(new Vec3(0, 1, 0)).normalize();
                Vec3 up = new Vec3(0, 1, 0);
                // Centre cross on selected targets, sized to the bracket.
                if (mark.selected) {
                    // The cross arms reach 0.6×width on each side, inside the corner marks at
                    // width, and are drawn 0.024 thick.
                    line(buffer, pose, mark.center.subtract(right.scale(mark.width * 0.6)), mark.center.add(right.scale(mark.width * 0.6)), up.scale(0.012), 0xe0ff3333);
                    line(buffer, pose, mark.center.subtract(up.scale(mark.width * 0.6)), mark.center.add(up.scale(mark.width * 0.6)), right.scale(0.012), 0xe0ff3333);
                }
                // For each of the four corners, two arms of length 0.45×width run inward, one
                // horizontal and one vertical. With width 0.27, each arm is about 0.12 long.
                for (int x : new int[]{-1, 1}) for (int y : new int[]{-1, 1}) {
                    Vec3 c = mark.center.add(right.scale(x * mark.width)).add(up.scale(y * mark.width));
                    // mark.color is plain RGB, and the alpha 0xe0 is ORed in here.
                    line(buffer, pose, c, c.subtract(right.scale(x * mark.width * 0.45)), up.scale(0.008), 0xe0000000 | mark.color);
                    line(buffer, pose, c, c.subtract(up.scale(y * mark.width * 0.45)), right.scale(0.008), 0xe0000000 | mark.color);
                }
            }
        });
    }
    /**
     * Emits one quad whose long sides are a and b shifted by minus and plus w, so the drawn stroke
     * is twice the length of w across.
     */
    private static void line(VertexConsumer v, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 w, int color) {
        for (var p : List.of(a.subtract(w), b.subtract(w), b.add(w), a.add(w))) v.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(color);
    }

    @Override
    public void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        var minecraft = Minecraft.getInstance();
        if (!AIHud.passiveVisible()) return;
        var view = minecraft.player.getData(AIImplant.VIEW);
        float partial = delta.getGameTimeDeltaPartialTick(false);
        boolean suit = ExosuitHud.visible() && !minecraft.player.getData(SuitTelemetry.VIEW).ai().isEmpty();
        // The holographic reticle and instruments are skipped while the exosuit HUD is showing AI
        // telemetry.
        if (HolographicHud.aiActive() && !suit) {
            HolographicHud.reticle(g, view.color(), partial);
            HolographicHud.instruments(g, view.color(), partial);
        }
        var choice = AIHudLayout.panel(minecraft.player, "sensors");
        if (!choice.visible()) return;

        List<String> display = new ArrayList<>();
        display.add(view.name() + " / ONLINE");
        if (frame != null && frame.visible()) {
            // The threat line appears when there are marks or a non-zero hostile count, and "+"
            // marks a limited count.
            if (!frame.marks().isEmpty() || frame.hostile() > 0) display.add("Threats: " + frame.hostile() + (frame.limited() ? "+" : ""));
            var waypoint = frame.waypoint();
            waypoint.filter(point -> point.dimension().equals(minecraft.level.dimension().identifier())).ifPresent(point -> {
                double distance = AILocations.distance(minecraft.player.position(), point);
                double dx = point.pos().getX() - minecraft.player.getX(), dz = point.pos().getZ() - minecraft.player.getZ();
                // atan2(-dx, dz) gives the bearing in the player's yaw convention, and wrapDegrees
                // keeps the difference from the player's yaw within ±180. Example: a waypoint
                // straight ahead gives about 0 and an up arrow, more than 145 degrees either way
                // gives a down arrow, and the sign picks left or right.
                double relative = Mth.wrapDegrees(Math.toDegrees(Math.atan2(-dx, dz)) - minecraft.player.getYRot());
                String cardinal = Math.abs(relative) < 35 ? "↑" : Math.abs(relative) > 145 ? "↓" : relative < 0 ? "←" : "→";
                display.add(cardinal + " " + point.name() + " · " + Math.round(distance) + " m");
            });
            display.addAll(workText);
        }
        // At most 7 rows are shown, at 11 pixels each below a 19-pixel header band. For example, 3
        // rows give a height of 52.
        int panelWidth = 154, panelHeight = 19 + Math.min(7, display.size()) * 11;
        HolographicHud.begin(g, "personal_sensors", choice, panelWidth, panelHeight, partial);
        HolographicHud.panel(g, panelWidth, panelHeight, view.color());
        HolographicHud.arc(g, 12, 12, 5, -140, 145, HolographicHud.tint(view.color(), 130));
        HolographicHud.ticks(g, 25, 7, 25, view.color());
        for (int i = 0; i < Math.min(7, display.size()); i++) HolographicHud.text(g, minecraft.font.plainSubstrByWidth(display.get(i), panelWidth - 16), 8, 19 + i * 11, HolographicHud.tint(view.color(), 165));
        HolographicHud.end(g);
    }
}

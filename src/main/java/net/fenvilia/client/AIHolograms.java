/*
 * Renders AI identities as holograms in the world above loaded terminals, and as portraits in GUI
 * panels. Terminals join and leave a shared identity set through AIPresentation hooks; the set is
 * cleared on logout. Each frame, extract turns nearby terminals into camera-relative projections
 * stored in the level render state, and submit reads them back to draw. draw serves both paths: it
 * renders either an abstract node network or a player model tinted by the identity colour.
 * PortraitRenderer reuses draw to paint GUI portraits into a texture.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.ai.AIPresentation;
import net.fenvilia.ai.AITerminal;

public final class AIHolograms {
    /**
     * Identity-based so terminals are matched by object, not by equals.
     */
    private static final Set<AITerminal> TERMINALS = Collections.newSetFromMap(new IdentityHashMap<>());
    private static PlayerModel slim, wide;
    private record Projection(AIIdentity identity, Vec3 position, float time, boolean disrupted) {}
    private static final ContextKey<List<Projection>> KEY = new ContextKey<>(
            Identifier.parse("fenvilia:ai_holograms"));

    public record Portrait(AIIdentity identity, float time, float opacity,
                           int x0, int y0, int x1, int y1, float scale,
                           ScreenRectangle scissorArea) implements PictureInPictureRenderState {
        public ScreenRectangle bounds() {
            return PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea);
        }
    }

    public static void register(IEventBus modBus) {
        AIPresentation.clientLoaded = TERMINALS::add;
        AIPresentation.clientRemoved = TERMINALS::remove;
        modBus.addListener((RegisterPictureInPictureRenderersEvent event) ->
                event.register(Portrait.class, PortraitRenderer::new));
        // Clearing the cached models on layer re-registration forces model() to bake them again
        // from the new layer definitions.
        modBus.addListener((EntityRenderersEvent.RegisterLayerDefinitions event) -> { slim = null; wide = null; });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            TERMINALS.clear(); AISkins.clear(); AIHud.clear();
        });
        NeoForge.EVENT_BUS.addListener(AIHolograms::extract);
        NeoForge.EVENT_BUS.addListener(AIHolograms::submit);
    }

    private static PlayerModel model(boolean slimModel) {
        Minecraft client = Minecraft.getInstance();
        // Each model variant is baked once and reused for every hologram until the cache is
        // cleared.
        if (slimModel) return slim == null ? slim = new PlayerModel(
                client.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true) : slim;
        return wide == null ? wide = new PlayerModel(client.getEntityModels().bakeLayer(ModelLayers.PLAYER), false) : wide;
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft client = Minecraft.getInstance();
        List<Projection> projections = new ArrayList<>();
        if (client.level != null) {
            // Pruning here drops removed terminals and those from a previous level before they are
            // drawn.
            TERMINALS.removeIf(terminal -> terminal.isRemoved() || terminal.getLevel() != client.level);
            for (AITerminal terminal : TERMINALS) {
                // At most 16 projections are built per frame; any further terminals are skipped
                // for that frame.
                if (projections.size() == 16) break;
                var identity = terminal.chip().get(AIComponents.IDENTITY.get());
                // An EMP-blocked terminal appears only in pulse windows. Its seed is the block
                // position hash, so nearby blocked terminals flicker out of step.
                if (identity == null || (terminal.empBlocked() && !AIGlitches.pulse(client.level.getGameTime(), terminal.getBlockPos().hashCode()))) continue;
                // Terminals more than 32 blocks from the camera (squared distance over 1024) are
                // skipped.
                if (terminal.getBlockPos().getCenter().distanceToSqr(event.getCamera().position()) > 32.0 * 32.0) continue;
                // Positions are camera-relative and 0.1 below the block centre. Time adds the
                // partial tick to game time so motion stays smooth between ticks.
                projections.add(new Projection(identity, terminal.getBlockPos().getCenter().add(0.0, -0.1, 0.0)
                        .subtract(event.getCamera().position()), client.level.getGameTime()
                        + event.getDeltaTracker().getGameTimeDeltaPartialTick(false), terminal.empBlocked()));
            }
        }
        // An immutable copy is stored so submit reads a fixed snapshot.
        event.getRenderState().setRenderData(KEY, List.copyOf(projections));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Projection> projections = event.getLevelRenderState().getRenderData(KEY);
        // Null when extract stored nothing for this render state.
        if (projections == null) return;
        for (Projection projection : projections) {
            PoseStack pose = event.getPoseStack();
            pose.pushPose(); pose.translate(projection.position.x, projection.position.y, projection.position.z);
            // Yaw from atan2 of the camera-to-terminal offset turns the hologram with the viewer's
            // bearing around it.
            pose.mulPose(Axis.YP.rotationDegrees((float)Math.toDegrees(Math.atan2(projection.position.x, projection.position.z))));
            // Disrupted holograms jitter sideways by up to 0.12 and are stretched wide and
            // squashed in height.
            if (projection.disrupted) { pose.translate(Math.sin(projection.time * 9f) * 0.12, 0.0, 0.0); pose.scale(1.15f, 0.94f, 1.0f); }
            draw(projection.identity, projection.time, projection.disrupted ? 0.32f : 0.72f, pose, event.getSubmitNodeCollector(), false);
            pose.popPose();
        }
    }

    public static void draw(AIIdentity identity, float time, float opacity,
                            PoseStack pose, SubmitNodeCollector collector, boolean inventory) {
        // Avatars render at half the requested opacity. A world hologram at 0.72 thus gets alpha
        // 91 instead of 183.
        if (identity.appearance() != AIIdentity.Appearance.ABSTRACT) opacity *= 0.5f;
        int color = (int)(255 * opacity) << 24 | identity.color();
        pose.pushPose();
        // Slow bob of at most 0.018 units, shared by both appearances.
        pose.translate(0.0, Math.sin(time * 0.035) * 0.018, 0.0);
        if (identity.appearance() == AIIdentity.Appearance.ABSTRACT) {
            // Inventory portraits sit lower than world holograms.
            pose.translate(0.0, inventory ? 0.5225 : 0.65, 0.0);
            pose.mulPose(Axis.YP.rotationDegrees(time * 0.35f));
            collector.submitCustomGeometry(pose, RenderTypes.debugQuads(), (p, v) -> network(p, v, color, time));
        } else {
            AvatarRenderState state = new AvatarRenderState();
            state.ageInTicks = time;
            // The HEAD appearance is expressed through the spectator flag and drawn at 0.95 scale
            // instead of 0.55.
            state.isSpectator = identity.appearance() == AIIdentity.Appearance.HEAD;
            state.yRot = (float)Math.sin(time * 0.025) * 5.0f;
            state.xRot = 0.0f;
            float scale = state.isSpectator ? 0.95f : 0.55f;
            pose.translate(0.0, state.isSpectator ? (inventory ? 0.30 : 0.08) : 0.825, 0.0);
            pose.mulPose(Axis.YP.rotationDegrees(inventory ? 0.0f : (float)Math.sin(time * 0.015) * 8.0f));
            // Negative X and Y scale flips the model upright, as entity renderers do with player
            // geometry.
            pose.scale(-scale, -scale, scale);
            // Full-bright packed light
            collector.submitModel(model(identity.slim()), state, pose,
                    RenderTypes.entityTranslucentEmissive(AISkins.texture(identity)),
                    15728880, OverlayTexture.NO_OVERLAY, color, null, 0, null);
        }
        pose.popPose();
    }

    // Points spread evenly over a sphere by golden-angle spiral
    private static final Vec3[] POINTS = new Vec3[34];
    static {
        for (int i = 0; i < POINTS.length; i++) {
            // y runs from 1-1/34 down to -1+1/34 and r is the ring radius at that height; for i =
            // 0, y is about 0.971 and r about 0.24.
            double y = 1.0 - 2.0 * (i + 0.5) / POINTS.length, r = Math.sqrt(1 - y * y);
            double a = i * 2.3999632297;
            POINTS[i] = new Vec3(Math.cos(a) * r * 0.46, y * 0.46, Math.sin(a) * r * 0.46);
        }
    }
    private record Edge(Vec3 a, Vec3 b, Vec3 width) {}
    private static final List<Edge> EDGES;
    static {
        List<Edge> edges = new ArrayList<>();
        for (int i = 0; i < POINTS.length; i++) for (int j = i + 1; j < POINTS.length; j++) {
            // Points closer than the square root of 0.15, about 0.39, are joined, which links each
            // node to its near neighbours.
            if (POINTS[i].distanceToSqr(POINTS[j]) < 0.15) {
                // Width is a 0.003 half-thickness perpendicular to the edge, from a cross product
                // with a fixed skewed vector, so each edge renders as a thin strip.
                edges.add(new Edge(POINTS[i], POINTS[j], POINTS[j].subtract(POINTS[i])
                        .cross(new Vec3(0.21, 0.37, 1.0)).normalize().scale(0.003)));
            }
        }
        EDGES = List.copyOf(edges);
    }

    private static void network(PoseStack.Pose pose, VertexConsumer vertices, int color, float time) {
        for (int i = 0; i < POINTS.length; i++) {
            // Node half-size pulses between 0.009 and 0.021, with each node phase-shifted by its
            // index.
            Vec3 p = POINTS[i]; double s = 0.015 + 0.006 * Math.sin(time * 0.08 + i);
            quad(vertices, pose, p.add(-s, -s, 0), p.add(s, -s, 0), p.add(s, s, 0), p.add(-s, s, 0), color);
        }
        // Edge colour keeps the RGB but halves the alpha: an alpha of 183 shifted right by 25 then
        // left by 24 becomes 91.
        for (Edge edge : EDGES) quad(vertices, pose, edge.a.subtract(edge.width), edge.b.subtract(edge.width),
                edge.b.add(edge.width), edge.a.add(edge.width), (color & 0x00ffffff) | ((color >>> 25) << 24));
    }

    private static void quad(VertexConsumer vertices, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
        // Vertices go in the given winding order, one quad per call.
        for (Vec3 p : List.of(a, b, c, d)) vertices.addVertex(pose, (float)p.x, (float)p.y, (float)p.z).setColor(color);
    }

    private AIHolograms() {}

    public static final class PortraitRenderer extends PictureInPictureRenderer<Portrait> {
        public PortraitRenderer(MultiBufferSource.BufferSource source) { super(source); }
        public Class<Portrait> getRenderStateClass() { return Portrait.class; }
        protected float getTranslateY(int height, int guiScale) { return height * 0.88f; }
        protected String getTextureLabel() { return "AI hologram"; }

        @Override
        protected void renderToTexture(Portrait state, PoseStack pose) {
            FeatureRenderDispatcher features = Minecraft.getInstance().gameRenderer.getFeatureRenderDispatcher();
            // The Y flip matches the texture's orientation. The true inventory flag picks the
            // portrait offsets in draw.
            pose.scale(1.0f, -1.0f, 1.0f);
            AIHolograms.draw(state.identity, state.time, state.opacity, pose, features.getSubmitNodeStorage(), true);
            // Flushes the submitted model or geometry into the picture-in-picture texture.
            features.renderAllFeatures();
        }
    }
}

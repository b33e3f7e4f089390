/*
 * Each level render extraction checks whether the AI terminal screen is open. If it is, the
 * screen's preview box, the camera position and a translucent identity color are packed into a
 * Frame and stored on the level render state; if not, null is stored. The geometry submit pass
 * reads that Frame back and, when present, draws the box's twelve edges as thin camera-facing
 * quads in camera-relative coordinates. register hooks both handlers on the game event bus and
 * adds a constant tint for the AI terminal block on the mod bus.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.platform.CompareOp;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.registry.FenviliaBlocks;

/**
 * Draws the AI terminal's workspace preview box in the world while the terminal screen is open, tinted with the
 * chip's identity color.
 */
public final class AIWorkspacePreview {
    /**
     * Snapshot taken at extraction so the submit pass never reads the screen; the box is in world
     * coordinates.
     */
    private record Frame(AABB box, Vec3 camera, int color) {}

    private static final ContextKey<Frame> KEY = new ContextKey<>(
            Identifier.parse("fenvilia:ai_workspace"));
    /**
     * Debug-quad pipeline whose depth comparison always passes, so the outline shows through
     * blocks. Culling is off, so each quad is visible from either side whatever its vertex
     * winding.
     */
    private static final RenderType TYPE = RenderType.create("fenvilia_ai_workspace",
            RenderSetup.builder(RenderPipelines.DEBUG_QUADS.toBuilder()
                    .withLocation(Identifier.parse("fenvilia:pipeline/ai_workspace"))
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .withCull(false)
                    .build()).createRenderSetup());

    public static void register(IEventBus bus) {
        NeoForge.EVENT_BUS.addListener(AIWorkspacePreview::extract);
        NeoForge.EVENT_BUS.addListener(AIWorkspacePreview::submit);
        bus.addListener((RegisterColorHandlersEvent.Block event) ->
                event.register(List.of((BlockTintSource) state -> 0xFFC6CDD0), FenviliaBlocks.AI_TERMINAL.get()));
    }

    private static void extract(ExtractLevelRenderStateEvent e) {
        var mc = Minecraft.getInstance();
        Frame frame = null;
        if (mc.screen instanceof AITerminalScreen screen) {
            AIIdentity id = screen.getMenu().chip().get(AIComponents.IDENTITY.get());
            // Alpha 0x99 (153 of 255) is ORed onto the identity's RGB, or onto a fixed RGB when
            // the chip has no identity component.
            frame = new Frame(screen.preview(), e.getCamera().position(),
                    0x99000000 | (id == null ? 0x45BDD4 : id.color()));
        }
        // Written every frame, null included, so a stale box is not drawn after the screen closes.
        e.getRenderState().setRenderData(KEY, frame);
    }

    private static void submit(SubmitCustomGeometryEvent e) {
        Frame f = e.getLevelRenderState().getRenderData(KEY);
        if (f == null) {
            return;
        }
        // Shifting by the negated camera position puts the camera at the origin, which the width
        // calculation below relies on.
        var b = f.box.move(f.camera.scale(-1));
        // Indices 0 to 3 are the bottom corners in order around the face, and 4 to 7 are the top
        // corners directly above them.
        Vec3[] v = {
                new Vec3(b.minX, b.minY, b.minZ), new Vec3(b.maxX, b.minY, b.minZ),
                new Vec3(b.maxX, b.minY, b.maxZ), new Vec3(b.minX, b.minY, b.maxZ),
                new Vec3(b.minX, b.maxY, b.minZ), new Vec3(b.maxX, b.maxY, b.minZ),
                new Vec3(b.maxX, b.maxY, b.maxZ), new Vec3(b.minX, b.maxY, b.maxZ)};
        e.getSubmitNodeCollector().submitCustomGeometry(e.getPoseStack(), TYPE, (pose, buffer) -> {
            // Bottom edges and vertical edges, each drawn as a thin quad facing the camera.
            for (int i = 0; i < 4; i++) {
                // For each bottom corner i this draws the bottom edge to the next corner and the
                // vertical edge to i + 4, so four iterations cover eight edges.
                for (int target : new int[]{(i + 1) % 4, i + 4}) {
                    Vec3 a = v[i], end = v[target];
                    // Crossing the edge direction with the vector from the edge midpoint toward
                    // the camera gives a sideways offset perpendicular to both. Scaled to 0.025,
                    // it makes each quad 0.05 blocks wide and turned toward the viewer.
                    Vec3 w = end.subtract(a).cross(a.add(end).scale(-0.5)).normalize().scale(0.025);
                    for (Vec3 p : List.of(a.subtract(w), end.subtract(w), end.add(w), a.add(w))) {
                        buffer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(f.color);
                    }
                }
            }

            // Top edges.
            for (int i = 4; i < 8; i++) {
                // For i = 4, 5, 6, 7 the end index is 5, 6, 7, 4, which closes the top loop.
                Vec3 a = v[i], end = v[4 + (i - 3) % 4];
                Vec3 w = end.subtract(a).cross(a.add(end).scale(-0.5)).normalize().scale(0.025);
                for (Vec3 p : List.of(a.subtract(w), end.subtract(w), end.add(w), a.add(w))) {
                    buffer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(f.color);
                }
            }
        });
    }
}

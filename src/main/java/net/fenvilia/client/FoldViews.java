/*
 * Renders live views through fold portals on the client. Server packets supply the portal list,
 * chunks and actors, and each portal direction gets its own preview client level with a private
 * game renderer and level renderer. Before each frame, every nearby visible view renders its world
 * offscreen into a texture by temporarily swapping the Minecraft instance's level, renderers and
 * main target. The level-state extraction and custom-geometry events then draw that texture as an
 * opening quad on the portal face. Static maps hold the portal list, the live views and the failed
 * keys; they are reset when the main world changes or on logout, and `register` must run before
 * any packet or event arrives.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.mixin.FoldGameRendererAccess;
import net.fenvilia.mixin.FoldMinecraftAccess;
import net.fenvilia.power.spacetime.FoldGeometry;
import net.fenvilia.power.spacetime.FoldPackets;
import net.fenvilia.power.spacetime.FoldTraversal;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class FoldViews {
    /**
     * `render` casts the preview camera to this interface, so the camera's runtime class must
     * implement it or the cast throws ClassCastException; it receives the mapped eye position,
     * rotation and copied projection.
     */
    public interface CameraTransform {
        void fenvilia$transform(final Vec3 position, final Quaternionf rotation, final Matrix4f projection);
    }
    private FoldViews() {}

    /**
     * Identifies one direction of one portal; `reverse` is passed to `Portal.link` to pick which
     * end is the entry, so a portal can have up to two views.
     */
    private record Key(UUID portal, boolean reverse) {}

    /**
     * Per-frame snapshot built during state extraction and consumed in geometry submission;
     * `camera` is the camera position at extraction, used to make the corners camera-relative, and
     * `width`/`height` are half-extents passed to `corner` as plus and minus offsets.
     */
    private record Surface(View view, FoldGeometry.Plane plane, Vec3 camera, double width, double height) {}
    private static final ContextKey<List<Surface>> FRAME = new ContextKey<>(Identifier.parse("fenvilia:fold_surfaces"));
    /**
     * Replaced in full by every states packet; insertion order keeps the packet's order, which
     * `portals()` returns.
     */
    private static final Map<UUID, FoldPackets.Portal> PORTALS = new LinkedHashMap<>();
    /**
     * Views are created lazily by the first accepted chunk packet for a key, and insertion order
     * sets the order in which views render each frame.
     */
    private static final Map<Key, View> VIEWS = new LinkedHashMap<>();
    /**
     * Keys whose view creation or chunk load threw; later chunk packets for them are ignored until
     * `clear` or a resource reload empties this set.
     */
    private static final java.util.Set<Key> FAILED = new java.util.HashSet<>();
    /**
     * World that the current portal and view state belongs to; whenever `mc.level` differs from
     * it, all state is cleared and this is reassigned.
     */
    private static ClientLevel mainWorld;
    /**
     * Client tick counter, advanced only while a player exists; drives the 20-tick watch pass, the
     * opening animation and the once-per-tick camera refresh.
     */
    private static int ticks;
    /**
     * True only inside `View.render`, so the frame and extraction handlers can skip the nested
     * pass that the preview render itself triggers.
     */
    public static boolean rendering;
    public static long renderedFrames;
    public static long actorRowsReceived;
    public static long actorPacketsReceived;
    public static int remoteViewCount() { return VIEWS.size(); }
    /**
     * Render durations in nanoseconds; once 1024 samples exist no more are added, so the median
     * describes only the first 1024 renders.
     */
    private static final java.util.List<Long> CPU_TIMES = new java.util.ArrayList<>();

    /**
     * Sorts a copy and takes the element at size/2, the upper median for even counts: samples of
     * 1, 2, 3 and 4 ms give index 2 and return 3.0.
     */
    public static double medianRenderMillis() {
        if (CPU_TIMES.isEmpty()) return 0.0D;
        var values = new java.util.ArrayList<>(CPU_TIMES);
        java.util.Collections.sort(values);
        return values.get(values.size() / 2) / 1_000_000.0D;
    }

    /**
     * Counts by iterating each preview level's render entity list, so the cost grows with the
     * total number of remote entities.
     */
    public static long remoteActorCount() {
        long count = 0;
        for (var view : VIEWS.values())
            for (var ignored : view.level.entitiesForRendering()) count++;
        return count;
    }

    /**
     * Smallest eased width factor among views that have rendered, or 1.0 when none have; uses
     * partial tick 0, so age 0.625 gives (0.625 − 0.25) / 0.75 = 0.5 and ease(0.5) = 0.875.
     */
    public static double openingScale() {
        return VIEWS.values().stream()
            .filter(v -> v.rendered)
            .mapToDouble(v -> ease((v.age(0.0F) - 0.25D) / 0.75D))
            .min()
            .orElse(1.0D);
    }

    public static List<FoldPackets.Portal> portals() { return List.copyOf(PORTALS.values()); }

    /**
     * Separate client level for the remote place, sharing the source's dimension, difficulty,
     * hardcore flag, debug flag and sea level, with 3 for both distance arguments and a zero biome
     * zoom seed.
     */
    private static final class PreviewLevel extends ClientLevel {
        PreviewLevel(final ClientLevel source, final LevelRenderer renderer) {
            super(Minecraft.getInstance().getConnection(), new ClientLevelData(source.getDifficulty(), source.getLevelData().isHardcore(), false),
                source.dimension(), source.dimensionTypeRegistration(), 3, 3, renderer, source.isDebug(), 0L, source.getSeaLevel());
        }

        /**
         * Returning no entities means nothing is ever pushed while the preview level ticks its
         * entities.
         */
        @Override public List<Entity> getPushableEntities(final Entity pusher, final AABB box) { return List.of(); }
    }

    /**
     * Owns one preview world and its GPU resources; every resource created here is released in
     * `close`, which must run whenever the view leaves `VIEWS`.
     */
    private static final class View implements AutoCloseable {
        final Key key;
        final ClientLevel source;
        final ClientLevel level;
        final GameRenderer game;
        final LevelRenderer renderer;
        final TextureTarget target;
        final Identifier texture;
        final RenderType type;
        final ProjectionMatrixBuffer projection = new ProjectionMatrixBuffer("fold");
        final FogRenderer fog = new FogRenderer();
        final CrossFrameResourcePool pool = new CrossFrameResourcePool(3);
        /**
         * Set after the first completed render; the extraction handler and `openingScale` only
         * consider views where this is true.
         */
        boolean rendered;
        /**
         * Number of chunks loaded; the frame handler skips views with zero so an empty world is
         * never rendered.
         */
        int received;
        /**
         * Tick of the last camera tick and environment-cache refresh, so several frames within one
         * tick refresh only once.
         */
        int lastEnvironmentTick = -1;
        /**
         * Tick of the first completed render, −1 before it; `age` counts from here.
         */
        int openingTick = -1;

        /**
         * Runs on the first chunk packet and takes `mc.level` as the source. The level renderer is
         * built before the preview level because the level's constructor needs it. The registered
         * texture answers each call from the target's current color texture, so it keeps matching
         * the target after `render` resizes it. Its own `close` does nothing; the target's buffers
         * are freed in `View.close`.
         */
        View(final Key key) {
            final var mc = Minecraft.getInstance();
            this.key = key;
            this.source = mc.level;
            this.game = new GameRenderer(mc, mc.getEntityRenderDispatcher().getItemInHandRenderer(), mc.renderBuffers(), mc.getModelManager());
            this.renderer = new LevelRenderer(mc, mc.getEntityRenderDispatcher(), mc.getBlockEntityRenderDispatcher(), mc.renderBuffers(), game.getGameRenderState(), game.getFeatureRenderDispatcher());
            this.level = new PreviewLevel(source, renderer);
            renderer.onResourceManagerReload(mc.getResourceManager());
            renderer.setLevel(level);
            game.setLevel(level);
            target = new TextureTarget("Spatial Folding destination", mc.getMainRenderTarget().width, mc.getMainRenderTarget().height, true);
            texture = Identifier.parse("fenvilia:dynamic/fold/" + key.portal + "/" + key.reverse);
            mc.getTextureManager().register(texture, new AbstractTexture() {
                @Override public GpuTextureView getTextureView() { return target.getColorTextureView(); }
                @Override public GpuTexture getTexture() { return target.getColorTexture(); }
                @Override public GpuSampler getSampler() { return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR); }
                @Override public void close() {}
            });
            // The type name and texture id include the portal id and direction, so each view binds
            // its own target as Sampler0 with the aperture shaders. Culling is off so the quad
            // shows from both sides, and the color target has no blend function.
            type = RenderType.create("fenvilia_fold_" + key.portal + key.reverse, RenderSetup.builder(RenderPipelines.GUI_TEXTURED.toBuilder()
                .withLocation(Identifier.parse("fenvilia:pipeline/fold_aperture"))
                .withVertexShader(Identifier.parse("fenvilia:core/fold_aperture"))
                .withFragmentShader(Identifier.parse("fenvilia:core/fold_aperture"))
                .withCull(false).withDepthStencilState(DepthStencilState.DEFAULT)
                .withColorTargetState(new ColorTargetState(Optional.empty(), 15)).build())
                .withTexture("Sampler0", texture).createRenderSetup());
        }

        /**
         * Loads one chunk packet into the preview level. The view center moves to the packet's
         * center first so the chunk falls inside the level's chunk cache; if the cache still
         * rejects it, `replaceWithPacketData` returns null and the packet is dropped without
         * counting.
         */
        void chunk(final FoldPackets.Chunk packet) {
            final var data = packet.data();
            final var source = level.getChunkSource();
            source.updateViewCenter(packet.centerX(), packet.centerZ());
            final var raw = data.getChunkData();
            final var chunk = source.replaceWithPacketData(data.getX(), data.getZ(), raw.getReadBuffer(), raw.getHeightmaps(),
                raw.getBlockEntitiesTagsConsumer(data.getX(), data.getZ()));
            if (chunk == null) return;
            final var light = source.getLightEngine();
            final var lightData = data.getLightData();
            // Sky and block light go through the same helper, each with its own masks and
            // byte-array sequence.
            light(light, LightLayer.SKY, data.getX(), data.getZ(), lightData.getSkyYMask(), lightData.getEmptySkyYMask(), lightData.getSkyUpdates().iterator());
            light(light, LightLayer.BLOCK, data.getX(), data.getZ(), lightData.getBlockYMask(), lightData.getEmptyBlockYMask(), lightData.getBlockUpdates().iterator());
            light.setLightEnabled(chunk.getPos(), true);
            // Tells the light engine which sections hold only air, converting each section index
            // to its section Y.
            for (int y = 0; y < chunk.getSections().length; y++)
                light.updateSectionStatus(SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(y)), chunk.getSections()[y].hasOnlyAir());
            // Applies all queued light data before meshes are rebuilt, so the rebuilt sections see
            // final light.
            light.runLightUpdates();
            // Marks the 3×3 chunk neighbourhood dirty over the full height, because neighbouring
            // meshes depend on this chunk's border blocks and light.
            level.setSectionRangeDirty(data.getX() - 1, level.getMinSectionY(), data.getZ() - 1, data.getX() + 1, level.getMaxSectionY(), data.getZ() + 1);
            renderer.onChunkReadyToRender(chunk.getPos());
            // The first increment enables rendering in the frame handler.
            received++;
        }

        /**
         * Treats each actor packet as the complete entity set: entities missing from it are
         * discarded. An entity is recreated when its id is unknown or now belongs to a different
         * UUID; otherwise it is moved with interpolation.
         */
        void actors(final FoldPackets.Actors packet) {
            final java.util.Set<Integer> seen = new java.util.HashSet<>();
            for (final var actor : packet.values()) {
                final var spawn = actor.spawn();
                seen.add(spawn.getId());
                var entity = level.getEntity(spawn.getId());
                if (entity == null || !entity.getUUID().equals(spawn.getUUID())) {
                    if (spawn.getType() == EntityType.PLAYER) {
                        // Players need a profile from the connection's player list; if none is
                        // known the actor is skipped this packet, but its id still counts as seen.
                        final var info = Minecraft.getInstance().getConnection().getPlayerInfo(spawn.getUUID());
                        if (info == null) continue;
                        entity = new RemotePlayer(level, info.getProfile());
                    } else entity = spawn.getType().create(level, EntitySpawnReason.LOAD);
                    if (entity == null) continue;
                    entity.recreateFromPacket(spawn);
                    level.addEntity(entity);
                } else entity.moveOrInterpolateTo(new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), spawn.getYRot(), spawn.getXRot());
                entity.getEntityData().assignValues(actor.data().packedItems());
                entity.setYHeadRot(spawn.getYHeadRot());
                entity.setDeltaMovement(spawn.getMovement());
                if (entity instanceof LivingEntity living) actor.equipment()
                    .ifPresent(slots -> slots.getSlots().forEach(slot -> living.setItemSlot(slot.getFirst(), slot.getSecond())));
            }
            // Ids are collected first and removed afterwards, so the entity list is not changed
            // while it is being iterated.
            final var expired = new java.util.ArrayList<Integer>();
            for (final var entity : level.entitiesForRendering())
                if (!seen.contains(entity.getId())) expired.add(entity.getId());
            for (final int id : expired) level.removeEntity(id, Entity.RemovalReason.DISCARDED);
        }

        /**
         * Renders this view into its own target as if it were the main world. Everything swapped
         * on the Minecraft instance is restored in the finally block, and the elapsed time is
         * recorded even when rendering throws.
         */
        void render(final DeltaTracker delta, final FoldGeometry.Link link) {
            final long begin = System.nanoTime();
            final var mc = Minecraft.getInstance();
            final var originalLevel = mc.level;
            final var originalRenderer = mc.levelRenderer;
            final var originalGame = mc.gameRenderer;
            final var originalTarget = mc.getMainRenderTarget();
            final var access = (FoldMinecraftAccess) mc;
            // The target follows the main target's size, so the texture keeps the window's
            // resolution and aspect.
            if (target.width != originalTarget.width || target.height != originalTarget.height)
                target.resize(originalTarget.width, originalTarget.height);
            try {
            rendering = true;
            mc.level = level;
            access.fenvilia$levelRenderer(renderer);
            access.fenvilia$gameRenderer(game);
            access.fenvilia$target(target);
            // Copies the source world's game time so sky brightness and time-based effects match
            // the main world.
            level.setTimeFromServer(source.getGameTime());
            level.updateSkyBrightness();
            final var nativeAccess = (FoldGameRendererAccess) game;
            nativeAccess.fenvilia$window();
            nativeAccess.fenvilia$options();
            final var camera = game.getMainCamera();
            camera.setEntity(mc.getCameraEntity());
            camera.update(delta);
            final var primaryCamera = originalGame.getMainCamera();
            final var primaryState = originalGame.getGameRenderState().levelRenderState.cameraRenderState;
            // Composes the link's rotation with the main camera's rotation, and maps the main
            // camera position through the link, so the view looks out of the exit as the viewer
            // looks into the entry.
            final var q = link.rotation().mul(primaryCamera.rotation(), new Quaternionf());
            final var eye = link.point(primaryState.pos);
            final var projection = new Matrix4f(primaryState.projectionMatrix);
            ((CameraTransform) camera).fenvilia$transform(eye, q, projection);
            // Frames can outnumber ticks, so the camera tick and cache invalidation are limited to
            // once per client tick.
            if (lastEnvironmentTick != ticks) {
                camera.tick();
                level.environmentAttributes().invalidateTickCache();
                lastEnvironmentTick = ticks;
            }
            final var state = game.getGameRenderState();
            camera.extractRenderState(state.levelRenderState.cameraRenderState, delta.getGameTimeDeltaPartialTick(false));
            final var cameraState = state.levelRenderState.cameraRenderState;
            // Replaces the projection that extraction just wrote with the main camera's copy,
            // keeping field of view and aspect identical.
            cameraState.projectionMatrix.set(projection);
            final var perspective = new PoseStack();
            final var primaryGame = (FoldGameRendererAccess) originalGame;
            // Hurt shake and, when enabled, view bobbing come from the main camera state and are
            // multiplied into the projection, so the view moves with the main screen.
            primaryGame.fenvilia$hurt(primaryState, perspective);
            if (originalGame.getGameRenderState().optionsRenderState.bobView)
                primaryGame.fenvilia$bob(primaryState, perspective);
            cameraState.projectionMatrix.mul(perspective.last().pose());
            // The sign records which side of the entry the viewer stands on, so clipping keeps the
            // geometry beyond the exit on the matching side.
            clip(cameraState.projectionMatrix, cameraState.viewRotationMatrix, eye, link.to(), Math.signum(link.from().side(primaryState.pos)));
            cameraState.fogData = fog.setupFog(camera, 3, delta, 0.0F, level);
            fog.updateBuffer(cameraState.fogData);
            nativeAccess.fenvilia$lightmapExtractor().extract(state.lightmapRenderState, 1.0F);
            nativeAccess.fenvilia$lightmap().render(state.lightmapRenderState);
            game.getGlobalSettingsUniform().update(target.width, target.height, state.optionsRenderState.glintStrength, level.getGameTime(), delta, 0, eye, false);
            renderer.update(camera);
            renderer.extractLevel(delta, camera, delta.getGameTimeDeltaPartialTick(false));
            RenderSystem.setProjectionMatrix(this.projection.getBuffer(cameraState.projectionMatrix), ProjectionType.PERSPECTIVE);
            renderer.renderLevel(pool, delta, false, cameraState, cameraState.viewRotationMatrix,
                fog.getBuffer(FogRenderer.FogMode.WORLD), cameraState.fogData.color, true, state.levelRenderState.chunkSectionsToRender);
            // Only the first completed render sets the opening tick, so the animation starts when
            // the view first has an image.
            if (!rendered) openingTick = ticks;
            rendered = true;
            renderedFrames++;
            pool.endFrame();
            fog.endFrame();
            } finally {
                // Restore the primary world, renderers and target even if the preview render fails.
                mc.level = originalLevel;
                access.fenvilia$levelRenderer(originalRenderer);
                access.fenvilia$gameRenderer(originalGame);
                access.fenvilia$target(originalTarget);
                rendering = false;
                // The nested render prepared the entity and block-entity dispatchers with the
                // preview camera; preparing them again with the main camera keeps the rest of the
                // main frame drawn from the correct viewpoint.
                mc.getEntityRenderDispatcher().prepare(originalGame.getMainCamera(), mc.crosshairPickEntity);
                mc.getBlockEntityRenderDispatcher().prepare(originalGame.getMainCamera().position());
                if (CPU_TIMES.size() < 1024) CPU_TIMES.add(System.nanoTime() - begin);
            }
        }

        /**
         * Detaches the level before the renderer closes, drops the texture registration, and
         * destroys the target buffers, which the registered texture never frees.
         */
        @Override public void close() {
            renderer.setLevel(null);
            renderer.close();
            game.close();
            pool.close();
            projection.close();
            fog.close();
            Minecraft.getInstance().getTextureManager().release(texture);
            target.destroyBuffers();
        }

        /**
         * Ticks since the first render divided by 12: six ticks later with partial 0 gives 0.5,
         * and full opening comes at 12 ticks.
         */
        double age(final float partial) { return openingTick < 0 ? 0.0D : (ticks + partial - openingTick) / 12.0D; }
    }

    /**
     * Walks every light section index. A section flagged in `data` takes the next byte array in
     * order, cloned so the engine holds its own copy. A section flagged only as empty gets a blank
     * layer. The iterator must hold exactly one array per set bit in `data`, otherwise `next`
     * throws NoSuchElementException.
     */
    private static void light(final LevelLightEngine engine, final LightLayer layer, final int x, final int z, final BitSet data, final BitSet empty, final Iterator<byte[]> bytes) {
        for (int i = 0; i < engine.getLightSectionCount(); i++)
            if (data.get(i) || empty.get(i))
                engine.queueSectionData(layer, SectionPos.of(x, engine.getMinLightSection() + i, z), data.get(i) ? new DataLayer(bytes.next().clone()) : new DataLayer());
    }

    // Oblique near-plane clipping: moves the near plane onto the exit plane so geometry behind it is cut away.
    public static void clip(final Matrix4f projection, final Matrix4f view, final Vec3 eye, final FoldGeometry.Plane exit, final double side) {
        // A side of 0 is treated as +1, so a viewer exactly on the entry plane still gets a valid
        // normal.
        final var outward = exit.normal().scale(side == 0.0D ? 1.0D : side);
        final var normal = view.transformDirection(outward.toVector3f());
        // Builds the plane in view space: the normal is rotated by the view matrix and the eye
        // sits at the origin, so its value at a world point x is outward·(x − center) − 0.002. The
        // plane therefore lies 0.002 units along the outward normal from the exit plane.
        final var plane = new org.joml.Vector4f(normal, (float) outward.dot(eye.subtract(exit.center())) - 0.002F);
        // Takes the far clip-space corner in the direction of the plane normal's x and y signs
        // back into view space; the plane's value there scales the new near plane.
        final var clip = new Matrix4f(projection).invert().transform(new org.joml.Vector4f(Math.signum(plane.x), Math.signum(plane.y), 1.0F, 1.0F));
        final float projectedW = plane.dot(clip);
        // A near-zero value would divide by almost nothing, so the projection is then left
        // unchanged.
        if (Math.abs(projectedW) < 0.000001D) return;
        final boolean zZeroToOne = RenderSystem.getDevice().isZZeroToOne();
        // With a 0-to-1 depth range the scaled plane becomes the third row directly; with −1-to-1
        // it is doubled and the fourth row is subtracted. JOML names the third row m02, m12, m22
        // and m32 by column then row.
        plane.mul((zZeroToOne ? 1 : 2) / projectedW);
        projection.m02(plane.x - (zZeroToOne ? 0.0F : projection.m03())).m12(plane.y - (zZeroToOne ? 0.0F : projection.m13()))
            .m22(plane.z - (zZeroToOne ? 0.0F : projection.m23())).m32(plane.w - (zZeroToOne ? 0.0F : projection.m33()));
    }

    /**
     * Closes and forgets every view, failed key and portal, and unbinds the main world; no unwatch
     * packets are sent from here.
     */
    private static void clear() {
        VIEWS.values().forEach(View::close);
        VIEWS.clear();
        FAILED.clear();
        PORTALS.clear();
        mainWorld = null;
    }

    /**
     * Wires the packet callbacks and client events; must be called once during client setup,
     * before packets arrive.
     */
    public static void register(final IEventBus bus) {
        bus.addListener(AddClientReloadListenersEvent.class, event -> event.addListener(Identifier.parse("fenvilia:fold_views"),
            (ResourceManagerReloadListener) resources -> {
                final var mc = Minecraft.getInstance();
                // On resource reload, unwatches every view's key when connected and then closes
                // all views; PORTALS is kept, so the next 20-tick pass can request them again.
                if (mc.getConnection() != null) VIEWS.keySet().forEach(key -> mc.getConnection().send(new ServerboundCustomPayloadPacket(
                    new FoldPackets.Watch(key.portal, key.reverse, false))));
                VIEWS.values().forEach(View::close);
                VIEWS.clear();
                FAILED.clear();
            }));
        // Portal list is offered for traversal only when asked about the current main level,
        // otherwise empty.
        FoldTraversal.clientPortals = level -> level == Minecraft.getInstance().level ? portals() : List.of();
        // Counts every actor packet and row, then forwards to the matching view; packets for keys
        // without a view are dropped.
        FoldPackets.actors = packet -> {
            actorPacketsReceived++;
            actorRowsReceived += packet.values().size();
            final var view = VIEWS.get(new Key(packet.portal(), packet.reverse()));
            if (view != null) view.actors(packet);
        };
        FoldPackets.states = packet -> {
            final var mc = Minecraft.getInstance();
            // Clears first when the packet arrives in a different world, so old views never mix
            // with the new portal list.
            if (mainWorld != mc.level) { clear(); mainWorld = mc.level; }
            PORTALS.clear();
            for (final var portal : packet.portals()) PORTALS.put(portal.id(), portal);
            // Views whose portal disappeared are closed and removed; the other direction's view
            // goes with it when both existed.
            VIEWS.entrySet().removeIf(entry -> {
                if (!PORTALS.containsKey(entry.getKey().portal)) { entry.getValue().close(); return true; }
                return false;
            });
        };
        FoldPackets.chunks = packet -> {
            final var mc = Minecraft.getInstance();
            // Chunks are accepted only for known, unfailed portals whose entry center is within 64
            // blocks of the player's eye, compared on squared distance (4096).
            if (mc.level == null || !PORTALS.containsKey(packet.portal())) return;
            final var key = new Key(packet.portal(), packet.reverse());
            if (FAILED.contains(key)) return;
            final var link = PORTALS.get(packet.portal());
            if (link.link(packet.reverse()).from().center().distanceToSqr(mc.player.getEyePosition()) > 64.0D * 64.0D) return;
            try {
                // Any exception or error from view creation or loading marks the key failed and is
                // rethrown, so the failure still propagates while repeated attempts stop.
                VIEWS.computeIfAbsent(key, View::new).chunk(packet);
            } catch (final RuntimeException | Error failure) {
                FAILED.add(key);
                throw failure;
            }
        };
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            final var mc = Minecraft.getInstance();
            if (mc.level != mainWorld) { clear(); mainWorld = mc.level; }
            if (mc.player == null) return;
            // Preview entities tick every client tick so interpolated movement advances between
            // actor packets.
            for (final var view : VIEWS.values()) view.level.tickEntities();
            // Watch pass runs when the incremented counter is a multiple of 20, for example when
            // ticks moves from 19 to 20.
            if (++ticks % 20 != 0) return;

            final java.util.Set<Key> wanted = new java.util.HashSet<>();
            // Each direction of each portal is judged separately against the 64-block radius from
            // the player's eye, and a watch is re-sent for every wanted key each pass.
            for (final var portal : PORTALS.values()) for (final boolean reverse : new boolean[] {false, true}) {
                final var key = new Key(portal.id(), reverse);
                if (portal.link(reverse).from().center().distanceToSqr(mc.player.getEyePosition()) <= 64.0D * 64.0D) {
                    wanted.add(key);
                    Minecraft.getInstance().getConnection().send(new ServerboundCustomPayloadPacket(new FoldPackets.Watch(portal.id(), reverse, true)));
                }
            }
            // Any view whose key was not wanted this pass gets an unwatch packet and is closed;
            // wanted keys without views wait for chunk packets.
            VIEWS.entrySet().removeIf(entry -> {
                if (wanted.contains(entry.getKey())) return false;
                Minecraft.getInstance().getConnection().send(new ServerboundCustomPayloadPacket(new FoldPackets.Watch(entry.getKey().portal, entry.getKey().reverse, false)));
                entry.getValue().close();
                return true;
            });
        });
        // Before each frame, renders every view that has chunks, whose entry bounds center lies
        // within 64 blocks of the main camera, and whose entry bounds the main camera's cull
        // frustum can see; skipped during a nested render.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> {
            final var mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null || rendering) return;
            for (final var view : VIEWS.values()) {
                final var portal = PORTALS.get(view.key.portal);
                if (portal == null || view.received == 0) continue;
                final var link = portal.link(view.key.reverse);
                if (link.from().bounds().getCenter().distanceToSqr(mc.gameRenderer.getMainCamera().position()) <= 64.0D * 64.0D
                    && mc.gameRenderer.getMainCamera().getCullFrustum().isVisible(link.from().bounds()))
                    view.render(event.getPartialTick(), link);
            }
        });
        NeoForge.EVENT_BUS.addListener(ExtractLevelRenderStateEvent.class, event -> {
            // Nothing to extract while a remote view is being rendered.
            if (rendering) return;
            final var surfaces = new ArrayList<Surface>();
            for (final var view : VIEWS.values()) {
                final var link = PORTALS.get(view.key.portal);
                if (view.rendered && link != null && event.getFrustum().isVisible(link.link(view.key.reverse).from().bounds())) {
                    final double age = view.age(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
                    // Height opens during the first third of the age and width from age 0.25 to 1.
                    // At age 0.5, height = 1.5 × ease(1.5) = 1.5 and width = 1.5 × ease(0.333) ≈
                    // 1.056; the 0.01 floor keeps the width at least 0.015 so the quad never
                    // collapses.
                    final double width = 1.5D * Math.max(0.01D, ease((age - 0.25D) / 0.75D));
                    final double height = 1.5D * ease(age * 3.0D);
                    surfaces.add(new Surface(view, link.link(view.key.reverse).from(),
                        event.getCamera().position(), width, height));
                }
            }
            // A list is stored every main frame, possibly empty, so submission never reuses
            // surfaces from an earlier frame.
            event.getRenderState().setRenderData(FRAME, List.copyOf(surfaces));
        });
        NeoForge.EVENT_BUS.addListener(SubmitCustomGeometryEvent.class, event -> {
            final var surfaces = event.getLevelRenderState().getRenderData(FRAME);
            // Frames without extracted data, such as nested preview passes, have no list and draw
            // nothing.
            if (surfaces == null) return;
            for (final var surface : surfaces)
                event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), surface.view.type, (pose, buffer) -> {
                    for (final var corner : List.of(surface.plane.corner(-surface.width, -surface.height),
                        surface.plane.corner(surface.width, -surface.height),
                        surface.plane.corner(surface.width, surface.height),
                        surface.plane.corner(-surface.width, surface.height))) {
                        // Corners become camera-relative because the submitted pose is in camera
                        // space; each vertex gets UV (0, 0) and opaque white, so the quad carries
                        // only positions.
                        final var local = corner.subtract(surface.camera);
                        buffer.addVertex(pose, (float) local.x, (float) local.y, (float) local.z)
                            .setUv(0.0F, 0.0F).setColor(0xFFFFFFFF);
                    }
                });
        });
        // Logging out drops all views and portals so nothing survives into the next session.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> clear());
    }

    /**
     * Cubic ease-out on the input clamped to 0..1: 0 gives 0, 0.5 gives 0.875, and 1 or more gives
     * 1.
     */
    private static double ease(final double value) {
        final double p = Math.clamp(value, 0.0D, 1.0D);
        return 1.0D - Math.pow(1.0D - p, 3.0D);
    }
}

// Stand-in for Minecraft's GameRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;

/** Draws frames: holds the main camera, the frame's render state and the feature dispatcher. */
public class GameRenderer {
    private final Lightmap lightmap = new Lightmap();
    private final LightmapRenderStateExtractor lightmapRenderStateExtractor = new LightmapRenderStateExtractor();

    /**
     * Draws one frame (the drawing itself does nothing): the field of view, the level's render state
     * and geometry, the first-person hands and a block's screen effect, then the HUD and the open
     * screen, each step with NeoForge's events.
     */
    public void render(net.minecraft.client.DeltaTracker deltaTracker, boolean renderLevel) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        extract(deltaTracker);
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (renderLevel && level != null && minecraft.player != null) {
            getFov(partialTick);
            var levelState = gameRenderState.levelRenderState;
            minecraft.levelRenderer.extractLevel(deltaTracker, mainCamera, partialTick);
            minecraft.levelRenderer.renderLevel(null, deltaTracker, false, levelState.cameraRenderState, null, null, null, true, levelState.chunkSectionsToRender);
            // Hands get full-bright light here; Minecraft uses the light at the player's position.
            minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderHandsWithItems(partialTick, new com.mojang.blaze3d.vertex.PoseStack(),
                    featureRenderDispatcher.getSubmitNodeStorage(), minecraft.player, 0xF000F0);
            net.minecraft.client.player.LocalPlayer player = minecraft.player;
            if (player.isInWall() || player.isOnFire() || player.isUnderWater()) {
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent(player));
            }
        }
        var window = minecraft.getWindow();
        var graphics = new net.minecraft.client.gui.GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (renderLevel && minecraft.player != null) minecraft.gui.render(graphics, deltaTracker);
        if (minecraft.screen != null) minecraft.screen.extractRenderState(graphics, 0, 0, partialTick);
    }

    /** The field of view: the default 70 degrees, as listeners of NeoForge's compute-fov event leave it. */
    public double getFov(float partialTick) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov(partialTick, 70.0, true)).getFOV();
    }

    /** Gathers the frame's state: window, options, then the camera at the frame's partial tick. */
    public void extract(net.minecraft.client.DeltaTracker deltaTracker) {
        extractWindow();
        extractOptions();
        float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
        extractCamera(deltaTracker, partial, deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    /** The window size lives in the window itself; the stand-in keeps no copy to refresh. */
    private void extractWindow() {
    }

    /** The options are read where they are used; the stand-in keeps no copy to refresh. */
    private void extractOptions() {
    }

    /** Aligns the main camera with the camera entity at the entity partial tick. */
    private void extractCamera(net.minecraft.client.DeltaTracker deltaTracker, float partialTick, float entityPartialTick) {
        net.minecraft.world.entity.Entity entity = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
        if (entity != null) mainCamera.update(entity, entityPartialTick);
    }

    /** The hurt tilt is a drawing effect; the stand-in draws nothing. */
    private void bobHurt(net.minecraft.client.renderer.state.level.CameraRenderState state, com.mojang.blaze3d.vertex.PoseStack pose) {
    }

    /** The walking bob is a drawing effect; the stand-in draws nothing. */
    private void bobView(net.minecraft.client.renderer.state.level.CameraRenderState state, com.mojang.blaze3d.vertex.PoseStack pose) {
    }
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final GlobalSettingsUniform globalSettingsUniform = new GlobalSettingsUniform();
    private net.minecraft.client.multiplayer.ClientLevel level;

    public GameRenderer() {
    }

    /**
     * The arguments are ignored, unlike Minecraft's renderer, which keeps them.
     */
    public GameRenderer(net.minecraft.client.Minecraft minecraft, ItemInHandRenderer itemInHandRenderer, RenderBuffers buffers,
                        net.minecraft.client.resources.model.ModelManager models) {
    }

    public void setLevel(net.minecraft.client.multiplayer.ClientLevel level) {
        this.level = level;
    }

    public GlobalSettingsUniform getGlobalSettingsUniform() {
        return globalSettingsUniform;
    }

    public void close() {
        level = null;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public GameRenderState getGameRenderState() {
        return gameRenderState;
    }

    public FeatureRenderDispatcher getFeatureRenderDispatcher() {
        return featureRenderDispatcher;
    }
}

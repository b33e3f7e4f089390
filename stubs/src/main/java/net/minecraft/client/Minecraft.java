// Stand-in for Minecraft's Minecraft: only the members Fenvilia uses.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/** The client singleton: holds the local player, level, open screen and the client's managers. */
public class Minecraft {
    /**
     * The attack key was pressed: hits the entity under the crosshair, or on a miss restarts the
     * attack charge; the arm swings either way. True when the attack missed.
     */
    private boolean startAttack() {
        if (hitResult == null || player == null) return false;
        boolean missed = false;
        switch (hitResult.getType()) {
            case ENTITY -> player.attack(((net.minecraft.world.phys.EntityHitResult) hitResult).getEntity());
            case BLOCK -> {
                // A solid block only gets a swing here; Minecraft also starts breaking it through
                // the game mode.
                if (level != null && level.getBlockState(((net.minecraft.world.phys.BlockHitResult) hitResult).getBlockPos()).isAir()) {
                    player.resetAttackStrengthTicker();
                    missed = true;
                }
            }
            case MISS -> {
                player.resetAttackStrengthTicker();
                missed = true;
            }
        }
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        return missed;
    }

    /** The attack key is held: mining goes on at the block under the crosshair, with the arm swinging; released, it stops. */
    private void continueAttack(boolean down) {
        if (!down) {
            if (gameMode != null) gameMode.stopDestroyBlock();
            return;
        }
        if (player == null || player.isUsingItem()) return;
        // Here a held key only swings at the block; Minecraft also advances the breaking through
        // the game mode.
        if (hitResult instanceof net.minecraft.world.phys.BlockHitResult block && hitResult.getType() == HitResult.Type.BLOCK
                && level != null && !level.getBlockState(block.getBlockPos()).isAir()) {
            player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
    }

    /** The use key was pressed: each hand in turn uses its item on the entity under the crosshair or in the air, until one acts. */
    private void startUseItem() {
        if (player == null || player.isUsingItem()) return;
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
            // Block hits are skipped here; Minecraft also tries each hand's item on the block.
            if (hitResult instanceof net.minecraft.world.phys.EntityHitResult entityHit
                    && player.interactOn(entityHit.getEntity(), hand, entityHit.getLocation()).consumesAction()) return;
            if (!stack.isEmpty() && level != null && stack.getItem().use(level, player, hand).consumesAction()) return;
        }
    }
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;

    private final Window window = new Window(854, 480);
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final ModelManager modelManager = new ModelManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SkinManager skinManager = new SkinManager();
    private final RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.TextureTarget("Main", 854, 480, true);
    private final ResourceManager resourceManager = new ResourceManager("assets", Minecraft.class.getClassLoader());
    /** The single-player client's connection to the integrated server. */
    private ClientPacketListener connection = new ClientPacketListener();
    private Entity cameraEntity;
    private boolean paused;
    private InputType lastInputType = InputType.NONE;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens a screen (sized to the window) or closes the current one with null. */
    public void setScreen(Screen next) {
        // The old screen is not told it closed; Minecraft calls its removed() first.
        this.screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() { return window; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public ModelManager getModelManager() { return modelManager; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public SkinManager getSkinManager() { return skinManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ClientPacketListener getConnection() { return connection; }
    public boolean isPaused() { return paused; }
    public InputType getLastInputType() { return lastInputType; }

    /** The entity the camera follows: the set camera entity, otherwise the local player. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }
}

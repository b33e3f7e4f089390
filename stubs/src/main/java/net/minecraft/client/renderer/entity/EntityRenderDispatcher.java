// Stand-in for Minecraft's EntityRenderDispatcher: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;

/** The renderer of each entity type and of each player arm shape. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers = new EnumMap<>(PlayerModelType.class);
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    /** The renderer for the entity: by skin for players, by type otherwise; null when none is set. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) return (EntityRenderer<? super T, ?>) (Object) getPlayerRenderer(player);
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(AbstractClientPlayer player) {
        return playerRenderers.get(player.getSkin().model());
    }

    /** A render state filled from the entity by its renderer, or null when it has none. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer<? super E, ?> renderer = getRenderer(entity);
        if (renderer == null) return null;
        EntityRenderState state = ((EntityRenderer<E, ?>) renderer).createRenderState(entity, partialTick);
        // Palladium's pack render layers the entity's abilities show, before the mods' modifiers see them.
        if (entity instanceof net.minecraft.world.entity.LivingEntity living)
            net.threetag.palladium.client.renderer.entity.layer.pack.ClientEntityRenderLayers.extract(living, state);
        // NeoForge's render state modifiers add to what the renderer filled.
        if (modifiers != null) modifiers.apply(renderer, entity, state);
        return state;
    }

    /** NeoForge's render state modifiers, as mods registered them. */
    public net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent modifiers;

    /** Queues the state's drawing by its renderer, offset from the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(EntityRenderState state, net.minecraft.client.renderer.state.level.CameraRenderState camera, double x, double y,
                       double z, com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector) {
        pose.pushPose();
        pose.translate(x, y, z);
        // The renderer is matched by comparing each renderer's new state class with this state's
        // class, so a state no renderer creates is silently skipped; Minecraft picks the renderer
        // by the state's entity type and also draws shadow and fire.
        for (EntityRenderer renderer : renderers.values()) {
            if (renderer.createRenderState().getClass() == state.getClass()) {
                renderer.submit(state, pose, collector, camera);
                break;
            }
        }
        pose.popPose();
    }

    /**
     * Builds the renderer of each registered entity type and of both player arm shapes, as on a
     * resource reload; the returned NeoForge event, posted by the loader, lets mods add layers.
     */
    public net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.getEntityModels(), minecraft.getItemModelResolver(),
                new net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer());
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        playerRenderers.put(PlayerModelType.WIDE, new AvatarRenderer<>(context, false));
        playerRenderers.put(PlayerModelType.SLIM, new AvatarRenderer<>(context, true));
        return new net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers(Map.copyOf(renderers), Map.copyOf(playerRenderers), context);
    }

    private net.minecraft.client.Camera camera;
    private Entity crosshairPickEntity;

    /** Sets the camera the next entities are drawn for. */
    public void prepare(net.minecraft.client.Camera camera, Entity crosshairPickEntity) {
        this.camera = camera;
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }
}

/*
 * Draws a lightning-spark aura on living entities whose shock style names one. register attaches
 * this layer to every living and player renderer and adds a render-state modifier; the modifier
 * resolves the aura's pack layer and stores a per-entity Entry in the render state. It also adds a
 * client tick hook that prunes cached entries. submit draws from the Entry found in the state, so
 * the modifier must run before the layer for an aura to appear.
 */
package net.fenvilia.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.weapon.ShockService;
import net.threetag.palladium.client.renderer.entity.layer.pack.LightningSparksPackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerManager;
import net.threetag.palladium.logic.context.DataContext;

public final class ShockAuraLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {

    /**
     * Render-state key under which the modifier hands the Entry to submit and visible.
     */
    private static final ContextKey<Entry> KEY = new ContextKey<>(Identifier.parse("fenvilia:shock_aura"));
    /**
     * Per-entity spark state, keyed by object identity, so each entity keeps its own animation
     * across frames.
     */
    private static final Map<LivingEntity, Entry> CACHE = new IdentityHashMap<>();

    private static final class Entry {
        final LightningSparksPackRenderLayer layer;
        final LightningSparksPackRenderLayer.State state;
        /**
         * Game tick the state was last advanced; MIN_VALUE makes the first use always tick it.
         */
        long tick = Long.MIN_VALUE;

        Entry(LightningSparksPackRenderLayer layer, LivingEntity entity) {
            this.layer = layer;
            this.state = layer.createState(DataContext.forEntity(entity));
        }
    }

    private ShockAuraLayer(LivingEntityRenderer<?, S, M> renderer) {
        super(renderer);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void attach(LivingEntityRenderer renderer) {
        renderer.addLayer(new ShockAuraLayer(renderer));
    }

    public static void register(IEventBus bus) {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            var level = Minecraft.getInstance().level;
            // Drops entries whose entity left the current level, was removed, died or lost its
            // aura.
            CACHE.keySet().removeIf(entity -> entity.level() != level || entity.isRemoved() || !entity.isAlive()
                    || !entity.hasData(ShockService.STYLE) || entity.getData(ShockService.STYLE).aura().isEmpty());
        });

        bus.addListener((EntityRenderersEvent.AddLayers event) -> {
            // Attached to the renderer of every living entity type and of each player skin.
            for (var type : event.getEntityTypes()) {
                var renderer = event.getRenderer(type);
                if (renderer instanceof LivingEntityRenderer<?, ?, ?> living) attach(living);
            }
            for (var skin : event.getSkins()) {
                var renderer = event.getPlayerRenderer(skin);
                if (renderer != null) attach(renderer);
            }
        });

        bus.addListener((RegisterRenderStateModifiersEvent event) -> event.registerEntityModifier(
                new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {},
                (entity, state) -> {
                    if (!(entity instanceof LivingEntity living) || !(state instanceof LivingEntityRenderState)) return;
                    // Cleared first so the state holds an Entry only when every check below
                    // passes.
                    state.setRenderData(KEY, null);
                    if (living.isInvisible() || !living.isAlive() || !living.hasData(ShockService.STYLE)) {
                        CACHE.remove(living);
                        return;
                    }
                    var aura = living.getData(ShockService.STYLE).aura();
                    if (aura.isEmpty()) {
                        CACHE.remove(living);
                        return;
                    }
                    var packLayer = PackRenderLayerManager.INSTANCE.get(aura.get());
                    // Only lightning-sparks pack layers are drawn; any other layer drops the
                    // entry.
                    if (!(packLayer instanceof LightningSparksPackRenderLayer layer)) {
                        CACHE.remove(living);
                        return;
                    }
                    var entry = CACHE.get(living);
                    // A new Entry is made when none exists or when the aura now points at a
                    // different layer.
                    if (entry == null || entry.layer != layer) {
                        entry = new Entry(layer, living);
                        CACHE.put(living, entry);
                    }
                    long time = living.level().getGameTime();
                    // The modifier runs once per rendered frame, so comparing game time advances
                    // the spark state at most once per game tick.
                    if (entry.tick != time) {
                        entry.state.updateContext(DataContext.forEntity(living));
                        entry.state.tick(living);
                        entry.tick = time;
                    }
                    state.setRenderData(KEY, entry);
                }));
    }

    /**
     * True when the modifier attached an aura Entry to this state.
     */
    public static boolean visible(LivingEntityRenderState state) {
        return state.getRenderData(KEY) != null;
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        var entry = state.getRenderData(KEY);
        if (entry == null || state.isInvisible) return;
        // Partial tick lets the pack layer interpolate between game ticks.
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        entry.layer.submit(poses, collector, (EntityModel<LivingEntityRenderState>) (EntityModel<?>) getParentModel(), state, entry.state, light, partial, yRot, xRot);
    }
}

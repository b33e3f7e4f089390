/*
 * Turns two client-side sources of shock lightning into beam rays each frame. Arrow bursts come in
 * through the hook that register installs on ArrowActions and wait in a short-lived queue. Living
 * entities whose shock style has an aura with no pack render layer are recorded by an entity
 * render-state modifier. During level render-state extraction both sets are pruned and turned into
 * camera-relative Ray records stored under KEY, and the custom-geometry submit pass reads that
 * list back and draws each ray. register must run before any of this happens.
 */
package net.fenvilia.client;

import com.google.common.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.weapon.ArrowActions;
import net.fenvilia.weapon.ShockService;
import net.fenvilia.weapon.ShockStyle;
import net.threetag.palladium.client.beam.Beam;
import net.threetag.palladium.client.beam.BeamManager;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerManager;
import net.threetag.palladium.logic.context.DataContext;

/** Client-side lightning for shock auras on living entities and for shock arrow bursts. */
public final class ShockVisuals {
    /**
     * The level is held weakly so a queued burst cannot keep an old level alive; until is the game
     * time at which the burst is discarded.
     */
    private record Burst(WeakReference<Level> level, Vec3 center, float radius, Identifier beam, long until) {}
    private record Ray(Beam beam, DataContext context, Vec3 from, Vec3 to, int tick, float partial) {}
    /**
     * Used as a set of weakly held entities: only the keys are read, and an entity drops out once
     * it is otherwise unreachable.
     */
    private static final Map<LivingEntity, Boolean> AURAS = new WeakHashMap<>();
    private static final Deque<Burst> BURSTS = new ArrayDeque<>();
    private static final ContextKey<List<Ray>> KEY = new ContextKey<>(Identifier.parse("fenvilia:shock_lightning"));
    /**
     * Number of rays built by the last extraction; reset to 0 whenever there is no level or
     * player.
     */
    private static int visibleRays;

    public static int visibleRays() { return visibleRays; }
    public static int pendingBursts() { return BURSTS.size(); }

    private ShockVisuals() {
    }

    public static void register(IEventBus bus) {
        ArrowActions.shockBurst = arrow -> {
            // The queue holds at most 32 bursts, dropping the oldest first; each burst lives for 4
            // game ticks, and its radius is the payload power.
            if (BURSTS.size() >= 32) BURSTS.removeFirst();
            BURSTS.addLast(new Burst(new WeakReference<>(arrow.level()), arrow.position(),
                arrow.payload().power(), arrow.payload().shockVisual().burst(),
                arrow.level().getGameTime() + 4));
        };
        // Runs whenever an entity render state is filled, so the map follows the latest frame: an
        // entity is added only while its aura id has no pack render layer and it is visible, and
        // is removed otherwise.
        bus.addListener((RegisterRenderStateModifiersEvent event) -> event.registerEntityModifier(new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {}, (entity, state) -> {
            if (entity instanceof LivingEntity living) {
                var aura = living.hasData(ShockService.STYLE) ? living.getData(ShockService.STYLE).aura() : Optional.<Identifier>empty();
                if (aura.isPresent() && PackRenderLayerManager.INSTANCE.get(aura.get()) == null && !living.isInvisible()) AURAS.put(living, true);
                else AURAS.remove(living);
            }
        }));
        NeoForge.EVENT_BUS.addListener(ShockVisuals::extract);
        NeoForge.EVENT_BUS.addListener(ShockVisuals::submit);
    }

    /** Adds one ray per beam of the given beam configuration, if it exists. */
    private static void ray(List<Ray> rays, Identifier id, DataContext context, Vec3 from, Vec3 to, int tick, float partial) {
        var config = BeamManager.INSTANCE.get(id);
        if (config != null)
            for (Beam beam : config.beams()) rays.add(new Ray(beam, context, from, to, tick, partial));
    }

    /** Collects aura and burst rays, relative to the camera, into the level render state. */
    private static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        var rays = new ArrayList<Ray>();
        if (mc.level == null || mc.player == null) {
            AURAS.clear();
            BURSTS.clear();
            visibleRays = 0;
            event.getRenderState().setRenderData(KEY, List.of());
            return;
        }
        long now = mc.level.getGameTime();
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().position();
        for (var iter = AURAS.keySet().iterator(); iter.hasNext();) {
            LivingEntity entity = iter.next();
            // Entities in another level, dead, removed or without the style are dropped for good,
            // while invisible ones and those beyond 128 blocks (16,384 is 128 squared) are only
            // skipped this frame.
            if (entity.level() != mc.level || !entity.isAlive() || entity.isRemoved()
                    || !entity.hasData(ShockService.STYLE)) { iter.remove(); continue; }
            if (entity.isInvisible() || entity.distanceToSqr(camera) > 16_384) continue;
            var style = entity.hasData(ShockService.STYLE) ? entity.getData(ShockService.STYLE) : ShockStyle.DEFAULT;
            if (style.aura().isEmpty()) continue;
            Vec3 origin = entity.getPosition(partial).subtract(camera);
            double radius = entity.getBbWidth() * 0.6D, height = entity.getBbHeight();
            var context = DataContext.forEntity(entity);
            // Six arcs sit 60 degrees apart and turn 0.13 radians per game tick; even arcs run
            // from 20% to 80% of the height and odd ones from 50% to 95%, each ending 0.9 radians
            // further round on a circle 0.6 times the bounding-box width.
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3D + now * 0.13D;
                Vec3 from = origin.add(Math.cos(angle) * radius, height * (i % 2 == 0 ? 0.2D : 0.5D), Math.sin(angle) * radius);
                Vec3 to = origin.add(Math.cos(angle + 0.9D) * radius, height * (i % 2 == 0 ? 0.8D : 0.95D), Math.sin(angle + 0.9D) * radius);
                ray(rays, style.aura().get(), context, from, to, entity.tickCount, partial);
            }
        }
        // A burst is discarded once its level differs from the current one, it reaches its until
        // time, or it lies beyond 128 blocks from the camera.
        BURSTS.removeIf(burst -> burst.level.get() != mc.level || burst.until <= now || burst.center.distanceToSqr(camera) > 16_384);
        for (var burst : BURSTS) {
            // With until equal to spawn time plus 4, the factor is (1 + ticks since spawn +
            // partial) / 4: 0.25 on the spawn tick with partial 0, 0.75 two ticks later, and
            // clamped to 1 from the third tick until the burst is removed.
            double radius = burst.radius * Math.clamp((5 - burst.until + now + partial) / 4D, 0.0, 1.0);
            // Twelve rays 30 degrees apart wobble by up to 0.18 radians and rise or fall by up to
            // 0.4 times the radius; the tick argument grows by 4 per game tick and is offset by
            // 197 per ray so the rays differ.
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6D + Math.sin((now + partial) * 2.7D + i * 3.1D) * 0.18D;
                Vec3 to = burst.center.add(Math.cos(angle) * radius, Math.sin(i * 2.4D + (now + partial) * 1.9D) * radius * 0.4D, Math.sin(angle) * radius);
                ray(rays, burst.beam, DataContext.forEntity(mc.player), burst.center.subtract(camera), to.subtract(camera),
                    (int) ((now + partial) * 4) + i * 197, partial);
            }
        }
        visibleRays = rays.size();
        // Stored as an unmodifiable copy, so the submit pass sees exactly what this extraction
        // built.
        event.getRenderState().setRenderData(KEY, List.copyOf(rays));
    }

    /** Submits the collected rays at full brightness. */
    private static void submit(SubmitCustomGeometryEvent event) {
        var rays = event.getLevelRenderState().getRenderData(KEY);
        // Nothing is drawn when no list is stored under the key.
        if (rays == null) return;
        // Every ray's ends are already relative to the camera, so each is submitted straight onto
        // the event's pose stack.
        for (var ray : rays) ray.beam.submit(ray.context, ray.from, ray.to, Vec2.ZERO, 1,
            1, event.getPoseStack(), event.getSubmitNodeCollector(), 15728880, ray.tick, ray.partial);
    }
}

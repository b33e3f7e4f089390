/*
 * Draws arrows stuck in a rendered player's body parts. A render state modifier copies the game
 * time into each avatar render state. It also copies a list pairing EmbeddedArrows entries with
 * ArrowVisuals prepared visuals, reusing the cached list when nothing changed. submit reads that
 * list, finds each arrow's body part, and places the arrow inside one cube of that part from the
 * entry's u, v and w fractions. It then turns the arrow by yaw and pitch and hands drawing to
 * ArrowVisuals. register installs both the layer and the modifier; without the modifier, KEY is
 * absent and submit draws nothing.
 */
package net.fenvilia.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.object.projectile.ArrowModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.ArrowRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.fenvilia.weapon.EmbeddedArrows;

/** Draws arrow models embedded in the body parts of a rendered player. */
public final class EmbeddedArrowLayer
        extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Keeps the entry beside its prepared visual so that reuse can compare both.
     */
    private record Prepared(EmbeddedArrows.Entry entry, ArrowVisuals.Prepared visual) {}

    /**
     * Render data keys that carry the prepared list and the game time from the modifier to submit.
     */
    private static final ContextKey<List<Prepared>> KEY = new ContextKey<>(Identifier.parse("fenvilia:embedded_arrows"));
    private static final ContextKey<Long> TIME = new ContextKey<>(Identifier.parse("fenvilia:arrow_time"));
    // Last prepared snapshot per player, reused while its entries stay unchanged.
    private static final Map<Player, List<Prepared>> CACHE = new WeakHashMap<>();
    /**
     * Baked once per layer and shared by every arrow it draws.
     */
    private final ArrowModel model;
    /**
     * The chosen cube for each part, cached by part identity so that a part always uses the same
     * cube.
     */
    private final Map<ModelPart, ModelPart.Cube> cubes = new IdentityHashMap<>();
    /**
     * Scratch state reused for every ArrowVisuals.submit call.
     */
    private final ArrowRenderState arrowState = new ArrowRenderState();

    public EmbeddedArrowLayer(
            LivingEntityRenderer<?, AvatarRenderState, PlayerModel> renderer,
            EntityRendererProvider.Context context) {
        super(renderer);
        model = new ArrowModel(context.bakeLayer(ModelLayers.ARROW));
    }

    /** Registers the layer on every player skin variant. */
    public static void register(IEventBus bus) {
        bus.addListener((EntityRenderersEvent.AddLayers event) -> {
            for (PlayerModelType skin : event.getSkins()) {
                AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
                // A skin with no player renderer gets no layer.
                if (renderer != null) renderer.addLayer(new EmbeddedArrowLayer(renderer, event.getContext()));
            }
        });
        bus.addListener((RegisterRenderStateModifiersEvent event) ->
                event.registerEntityModifier(new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {},
                        (entity, state) -> {
            // Non-player entities and non-avatar states are left untouched.
            if (!(entity instanceof Player player) || !(state instanceof AvatarRenderState)) return;
            state.setRenderData(TIME, player.level().getGameTime());
            List<EmbeddedArrows.Entry> entries = EmbeddedArrows.get(player);
            // With no entries, the cache entry is dropped and an empty list is set, so nothing is
            // drawn.
            if (entries.isEmpty()) {
                CACHE.remove(player);
                state.setRenderData(KEY, List.of());
                return;
            }
            List<Prepared> old = CACHE.getOrDefault(player, List.of());
            long now = player.level().getGameTime();
            // Reuse needs the same count and, at every index, an unexpired and equal entry for
            // which ArrowVisuals.prepare returns the very same previous visual object. The first
            // mismatch forces a rebuild.
            boolean unchanged = old.size() == entries.size();
            if (unchanged) {
                for (int i = 0; i < entries.size(); i++) {
                    EmbeddedArrows.Entry entry = entries.get(i);
                    Prepared previous = old.get(i);
                    if (entry.expires() <= now || !previous.entry.equals(entry)
                            || ArrowVisuals.prepare(entry.visual(), player, previous.visual)
                            != previous.visual) {
                        unchanged = false;
                        break;
                    }
                }
            }
            if (unchanged) {
                state.setRenderData(KEY, old);
                return;
            }
            ArrayList<Prepared> next = new ArrayList<>(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                EmbeddedArrows.Entry entry = entries.get(i);
                // Expired entries are left out, so three entries with one expired yield two
                // prepared arrows.
                if (entry.expires() <= now) continue;
                ArrowVisuals.Prepared previous = i < old.size()
                        && old.get(i).entry.equals(entry) ? old.get(i).visual : null;
                next.add(new Prepared(entry, ArrowVisuals.prepare(entry.visual(), player, previous)));
            }
            // One immutable list is shared by the cache and the render state, which lets the next
            // pass return it unchanged.
            List<Prepared> snapshot = List.copyOf(next);
            CACHE.put(player, snapshot);
            state.setRenderData(KEY, snapshot);
        }));
    }

    /** The number of arrows to draw. */
    public static int visible(AvatarRenderState state) {
        // Zero when the modifier set no list.
        return state.getRenderDataOrDefault(KEY, List.of()).size();
    }

    /** The avatar part for an embedded arrow's part index. */
    public static ModelPart part(PlayerModel model, int part) {
        // Indices 0 to 4 map to head, body, right arm, left arm and right leg. Every other value,
        // including negative ones, maps to the left leg.
        return switch (part) {
            case 0 -> model.head;
            case 1 -> model.body;
            case 2 -> model.rightArm;
            case 3 -> model.leftArm;
            case 4 -> model.rightLeg;
            default -> model.leftLeg;
        };
    }

    @Override
    public void submit(
            PoseStack poses,
            SubmitNodeCollector collector,
            int light,
            AvatarRenderState state,
            float yRot,
            float xRot) {
        // Invisible players show no arrows.
        if (state.isInvisible) return;
        for (Prepared prepared : state.getRenderDataOrDefault(KEY, List.of())) {
            EmbeddedArrows.Entry entry = prepared.entry;
            ModelPart part = part(getParentModel(), entry.part());
            // Parts that are hidden, skipped or without cubes draw no arrows, so the cube lookup
            // below never runs on an empty part.
            if (!part.visible || part.skipDraw || part.isEmpty()) continue;
            // A fixed seed picks the same cube of a part every time.
            ModelPart.Cube cube = cubes.computeIfAbsent(part,
                    p -> p.getRandomCube(RandomSource.create(0L)));
            poses.pushPose();
            part.translateAndRotate(poses);
            // The fractions pick a point within the cube's bounds in model pixels, and dividing by
            // 16 converts to pose units. For example, minX -4, maxX 4 and u 0.5 give 0, the
            // centre.
            float x = (cube.minX + (cube.maxX - cube.minX) * entry.u()) / 16f;
            float y = (cube.minY + (cube.maxY - cube.minY) * entry.v()) / 16f;
            float z = (cube.minZ + (cube.maxZ - cube.minZ) * entry.w()) / 16f;
            poses.translate(x, y, z);
            // The rotations follow the translation, so the arrow turns about its embed point: yaw
            // about Y, then pitch about Z.
            poses.mulPose(Axis.YP.rotationDegrees(entry.yaw()));
            poses.mulPose(Axis.ZP.rotationDegrees(entry.pitch()));
            // Blinking depends on the detonation time and the game time copied by the modifier,
            // which defaults to 0 when absent.
            ArrowVisuals.submit(prepared.visual, model, arrowState, poses, collector, light,
                    state.outlineColor, ArrowVisuals.blinking(entry.detonateAt(),
                            state.getRenderDataOrDefault(TIME, 0L)));
            poses.popPose();
        }
    }
}

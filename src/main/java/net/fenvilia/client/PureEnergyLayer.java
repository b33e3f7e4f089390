/*
 * Renders a per-entity energy transformation layer. The skin fades out through a masked shader
 * while a full-bright animated surface overlay and lightning polylines are drawn over each body
 * bone. The bolts then stretch into a trail behind the entity, or scatter into a burst during a
 * hit reaction. Animation state lives in a weak per-entity map advanced by update, which every
 * public query calls, so phase, form, hitMorph and trailPositions all read the same eased
 * transitions. extractRenderState snapshots these values into an EnergyState each frame, and
 * submit and submitArm draw only from that snapshot.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.renderer.LaserRenderer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerProperties;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializer;
import net.threetag.palladium.client.util.ModelUtil;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Pure Energy: the player's skin dissolves into energy-coloured lightning and a trail, and
 * reassembles from it.
 */
public final class PureEnergyLayer extends PackRenderLayer<PureEnergyLayer.EnergyState> {
    /**
     * Packed light at maximum block and sky light, so the surface overlay is drawn regardless of
     * world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Arrival mask textures indexed by model width: 0 for the wide model and 1 for the slim one,
     * the same index SURFACE_TYPES and skinType use.
     */
    private static final Identifier[] ARRIVAL = {
            Identifier.parse("fenvilia:textures/models/special_power/electrokinesis/pure_arrival.png"),
            Identifier.parse("fenvilia:textures/models/special_power/electrokinesis/pure_arrival_slim.png")
    };

    // One surface texture per animation frame, each with a wide and a slim render type.
    private static final Identifier[] SURFACE =
            new Identifier[3];
    /**
     * First index is the slim flag (0 wide, 1 slim) and the second is the animation frame; filled
     * in the static block and indexed by EnergyState.frame.
     */
    private static final RenderType[][] SURFACE_TYPES =
            new RenderType[2][3];
    /**
     * Pipeline for the skin while it dissolves: the entity translucent pipeline with the shared
     * mask fragment shader and an extra PureArrival sampler, built without the PURE_OVERLAY define
     * that the surface overlay uses.
     */
    private static final RenderPipeline SKIN_TRANSITION = RenderPipelines.ENTITY_TRANSLUCENT.toBuilder()
            .withLocation(Identifier.parse("fenvilia:pipeline/pure_skin_transition"))
            .withFragmentShader(Identifier.parse("fenvilia:core/pure_mask"))
            .withSampler("PureArrival")
            .withDepthStencilState(new com.mojang.blaze3d.pipeline.DepthStencilState(
                    com.mojang.blaze3d.platform.CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();

    /**
     * Cache key for skin render types; record equality lets the same texture and width reuse one
     * entry.
     */
    private record SkinKey(Identifier texture, boolean slim) {}

    /** Bounded cache of skin render types; the oldest entry is evicted beyond 64. */
    private static final Map<SkinKey, RenderType> SKIN_TYPES = new LinkedHashMap<>() {
        // The default LinkedHashMap keeps insertion order, so the eldest entry is the earliest
        // inserted one, not the least recently used one.
        @Override protected boolean removeEldestEntry(Map.Entry<SkinKey, RenderType> eldest) {
            return size() > 64;
        }
    };

    static {
        // Full-bright energy overlay on the EYES pipeline, masked by the arrival texture and
        // blended translucently over the skin.
        var overlay = RenderPipelines.EYES.toBuilder()
                .withLocation(Identifier.parse("fenvilia:pipeline/pure_energy_overlay"))
                .withFragmentShader(Identifier.parse("fenvilia:core/pure_mask"))
                .withShaderDefine("PURE_OVERLAY")
                .withSampler("PureArrival")
                .withDepthStencilState(new com.mojang.blaze3d.pipeline.DepthStencilState(
                        com.mojang.blaze3d.platform.CompareOp.LESS_THAN_OR_EQUAL, false))
                .withColorTargetState(new ColorTargetState(Optional.of(
                        com.mojang.blaze3d.pipeline.BlendFunction.TRANSLUCENT),
                        15))
                .build();
        // Builds one render type per frame and width, binding that frame's surface texture as
        // Sampler0 and the matching arrival mask, so rendering only has to index the array.
        for (int i = 0; i < 3; i++) {
            SURFACE[i] = Identifier.parse("fenvilia:textures/models/special_power/electrokinesis/pure_surface_" + i + ".png");
            for (int slim = 0; slim < 2; slim++) {
                SURFACE_TYPES[slim][i] = RenderType.create("fenvilia_pure_energy_" + i,
                        RenderSetup.builder(overlay).withTexture("Sampler0", SURFACE[i])
                                .withTexture("PureArrival", ARRIVAL[slim]).createRenderSetup());
            }
        }
    }

    /** Scales the colour so its brightest channel is at full intensity. */
    private static int luminousHue(int rgb) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        int max = Math.max(r, Math.max(g, b));
        // Black has no hue to scale and would divide by zero, so it stays black.
        if (max == 0) {
            return 0;
        }
        // Example: 0x804020 gives r 128, g 64, b 32 and max 128, so the channels become 255, 127
        // and 63, giving 0xFF7F3F; integer division rounds each channel down.
        return r * 255 / max << 16 | g * 255 / max << 8 | b * 255 / max;
    }

    private static final String[] BONES = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
    /**
     * Animation state per entity; weak keys let an entity that is no longer referenced drop out
     * without an explicit removal.
     */
    private static final Map<LivingEntity, Morph> MORPHS = new WeakHashMap<>();

    /**
     * Holds two eased transitions plus a trail history. from, to, start and duration drive the
     * phase (skin to lightning), and formFrom, formTo and formStart drive form (appearance) over a
     * fixed 20 ticks. Every target starts at 0.
     */
    private static final class Morph {
        float from;
        float to;
        float start;
        float formFrom;
        float formTo;
        float formStart;
        float duration = 12.0f;
        boolean hitReaction;
        /**
         * Tick of the last recorded history sample; the minimum value makes the first update
         * always record one.
         */
        int historyTick = Integer.MIN_VALUE;
        final ArrayDeque<Vec3> history = new ArrayDeque<>();

        Morph(float start) { this.formStart = start; this.start = start; }
    }

    /**
     * Smoothstep: clamps to [0, 1], then computes 3t² - 2t³, so 0.25 gives 0.15625 and 0.5 gives
     * 0.5, with zero slope at both ends.
     */
    private static float smooth(float value) {
        value = Math.clamp(value, 0.0f, 1.0f);
        return value * value * (3.0f - 2.0f * value);
    }

    /** Smoothstep of the value remapped from [from, to] to [0, 1]. */
    private static float range(float value, float from, float to) {
        // Values below from give 0 and values above to give 1, because smooth clamps; from must
        // differ from to.
        return smooth((value - from) / (to - from));
    }

    /** Evaluate one eased transition from {@code from} to {@code to} at the given age. */
    private static float value(float from, float to, float age, float start, float duration) {
        // Before start the result is from, and after start plus duration it is to. Example: from
        // 0, to 1, start 100 and duration 12 at age 103 give smooth(0.25) = 0.15625.
        return from + (to - from) * smooth((age - start) / duration);
    }

    /**
     * Advances the entity's Morph for the given frame time and returns it, or null when there is
     * nothing to draw. Several public queries call it each frame. It only retargets when a target
     * changes and records history once per tick, so repeated calls in one frame leave the same
     * state as a single call.
     */
    private static Morph update(LivingEntity entity, float partial) {
        boolean active = net.fenvilia.power.electrokinesis.PureEnergy.active(entity);
        Morph morph = MORPHS.get(entity);
        // An inactive entity without existing state gets no entry, so idle entities are never
        // tracked.
        if (morph == null && !active) return null;
        if (!entity.isAlive() || !net.fenvilia.power.electrokinesis.ElectricalEnergy.owns(entity)) {
            MORPHS.remove(entity);
            return null;
        }

        // Age in ticks including the frame fraction; this is the time base for every transition
        // start.
        float age = entity.tickCount + partial;
        if (morph == null) {
            morph = new Morph(age);
            MORPHS.put(entity, morph);
        }

        // Phase value before retargeting; it becomes the new start, so a reversed transition
        // continues from where it is instead of jumping.
        float current = value(morph.from, morph.to, age, morph.start, morph.duration);
        // The phase heads to 1 only while active and cloud(entity) holds; anything else sends it
        // back to 0.
        float arrival = active && net.fenvilia.power.electrokinesis.PureEnergy.cloud(entity) ? 1.0f : 0.0f;
        boolean reaction = net.fenvilia.power.electrokinesis.PureEnergy.reaction(entity)
                && !net.fenvilia.power.electrokinesis.PureEnergy.compact(entity);
        if (reaction) {
            morph.hitReaction = true;
        }
        if (net.fenvilia.power.electrokinesis.PureEnergy.compact(entity)) {
            morph.hitReaction = false;
        }

        // Hit reactions run the phase in 4 ticks instead of 12. hitReaction is set by a reaction
        // while not compact and cleared by compact.
        float duration = morph.hitReaction ? 4.0f : 12.0f;
        // A change of duration alone also restarts the transition. Example: at 0.5 at age 106,
        // arrival dropping to 0 sets from 0.5, to 0 and start 106, so the phase eases back down.
        if (morph.to != arrival || morph.duration != duration) {
            morph.from = current;
            morph.to = arrival;
            morph.start = age;
            morph.duration = duration;
        }
        if (!reaction && current < 0.001f) {
            // Only a finished reaction cloud may become a normal later cloud.
            morph.hitReaction = false;
        }

        // Form eases towards 1 while active or while the phase is still above 0.001, and only
        // fades to 0 once the phase has returned.
        float form = value(morph.formFrom, morph.formTo, age, morph.formStart, 20.0f);
        float formTarget = !active && current <= 0.001f ? 0.0f : 1.0f;
        if (morph.formTo != formTarget) {
            morph.formFrom = form;
            morph.formTo = formTarget;
            morph.formStart = age;
        }

        // Keep up to 24 per-tick positions; teleport-sized jumps reset the history.
        if (morph.historyTick != entity.tickCount) {
            // A squared distance over 256 means a jump of more than 16 blocks since the last
            // sample; the old trail is dropped so it does not stretch across the gap.
            if (!morph.history.isEmpty() && morph.history.getFirst().distanceToSqr(entity.position()) > 256.0) {
                morph.history.clear();
            }
            // The newest sample goes first, so the deque runs from the latest tick backwards in
            // time.
            morph.history.addFirst(entity.position());
            while (morph.history.size() > 24) morph.history.removeLast();
            morph.historyTick = entity.tickCount;
        }

        // State is discarded only after the power is off and both transitions have settled near 0;
        // until then the fade-out keeps being drawn.
        if (!active && form < 0.001f && formTarget == 0.0f && current < 0.001f) {
            MORPHS.remove(entity);
            return null;
        }
        return morph;
    }

    /**
     * Appearance progress in [0, 1], or 0 when there is no state.
     */
    public static float form(LivingEntity entity, float partial) {
        Morph morph = update(entity, partial);
        return morph == null ? 0.0f : value(morph.formFrom, morph.formTo, entity.tickCount + partial,
                morph.formStart, 20.0f);
    }
    public static boolean visible(LivingEntity entity) {
        // Uses frame time 0. The queries still run update, so calling this can also create or
        // discard state.
        return net.fenvilia.power.electrokinesis.PureEnergy.active(entity) || form(entity, 0.0f) > 0.001f
                || phase(entity, 0.0f) > 0.001f;
    }
    public static boolean hitMorph(LivingEntity entity, float partial) {
        Morph morph = update(entity, partial);
        // True only while a hit reaction is in progress and the entity is not compact.
        return morph != null && morph.hitReaction && !net.fenvilia.power.electrokinesis.PureEnergy.compact(entity);
    }
    public static float trailAmount(LivingEntity entity, float partial) {
        // Trail strength rises from 0 at phase 0.58 to 1 at phase 1.
        return range(phase(entity, partial), 0.58f, 1.0f);
    }

    /**
     * Builds a trail polyline of total length fallbackLength. It starts at the interpolated
     * position, walks back through the history, then extends any leftover length. The result
     * always has at least two points, which trailPoint relies on.
     */
    public static List<Vec3> trailPositions(LivingEntity entity, float partial, double fallbackLength) {
        Morph morph = update(entity, partial);
        ArrayList<Vec3> points = new ArrayList<>();
        Vec3 current = entity.getPosition(partial);
        points.add(current);
        double remaining = fallbackLength;
        // The newest history sample is this tick's position, which the interpolated current point
        // already covers, so it is skipped.
        boolean skippedCurrent = true;
        if (morph != null) {
            for (Vec3 sample : morph.history) {
                if (skippedCurrent) {
                    skippedCurrent = false;
                    continue;
                }
                Vec3 previous = points.getLast();
                Vec3 delta = sample.subtract(previous);
                double length = delta.length();
                // Samples within 0.08 of the last point add no direction and are skipped, so
                // standing still adds no points.
                if (length < 0.08) continue;
                // Clips the last segment so the summed length never exceeds fallbackLength.
                Vec3 point = previous.add(delta.scale(Math.min(length, remaining) / length));
                points.add(point);
                remaining -= Math.min(length, remaining);
                // Example: length 5 with samples 1 apart reaches current plus four points after 4
                // blocks. That hits the five-point limit with 1 block left for the extension
                // below.
                if (remaining <= 0.001 || points.size() >= 5) break;
            }
        }

        // Extend any remaining length backwards along the movement, or else the look direction.
        if (remaining > 0.001) {
            Vec3 movement = entity.getDeltaMovement();
            // Squared speed above 0.01 (speed above 0.1 per tick) counts as moving; otherwise the
            // tail points away from where the entity looks.
            Vec3 dir = movement.lengthSqr() > 0.01 ? movement.normalize().scale(-1)
                    : entity.getLookAngle().scale(-1);
            points.add(points.getLast().add(dir.scale(remaining)));
        }
        return points;
    }

    /**
     * Shared laser renderer that draws every spark polyline of this layer.
     */
    private static final LaserRenderer SPARK = new LaserRenderer(
            new LaserRenderer.LaserPart(Color.WHITE, 0.4f, 0f, null, LaserRenderer.BlendingMode.TRANSLUCENT),
            new LaserRenderer.LaserPart(Color.WHITE, 1f, 0f, null, LaserRenderer.BlendingMode.TRANSLUCENT),
            0, new Vector2f(0.018f, 0.018f), 0f, 0f);

    /**
     * The layer has no settings of its own; the codec only reads the common layer properties.
     */
    private static final MapCodec<PureEnergyLayer> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(propertiesCodec()).apply(instance, PureEnergyLayer::new));
    /**
     * Set by register; getSerializer returns null until then.
     */
    private static PackRenderLayerSerializer<PureEnergyLayer> serializer;

    private static final class Serializer extends PackRenderLayerSerializer<PureEnergyLayer> {
        @Override
        public MapCodec<PureEnergyLayer> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<PackRenderLayer<?>, PureEnergyLayer> builder,
                                     HolderLookup.Provider registries) {
            builder.setDescription("Translucent source-colored energy over the actual player skin, with posed native laser sparks and body-to-lightning silhouette-to-trail transitions, with animated activation and deactivation.");
        }
    }

    private PureEnergyLayer(PackRenderLayerProperties properties) {
        super(properties);
    }

    /** Current body-to-lightning transition progress in [0,1]. */
    public static float phase(LivingEntity entity, float partial) {
        // Same evaluation as in update, so the value matches what update just used for
        // retargeting.
        Morph morph = update(entity, partial);
        return morph == null ? 0.0f : value(morph.from, morph.to, entity.tickCount + partial,
                morph.start, morph.duration);
    }

    public static void register(RegisterRenderLayerTypesEvent event) {
        // Keeps the serializer the event returns, so getSerializer hands back the registered
        // instance.
        serializer = event.register(
                Identifier.parse("fenvilia:pure_energy"),
                new Serializer()
        );
    }

    /**
     * Per-frame snapshot of the entity's animation, read by submit and submitArm; when active is
     * false nothing is drawn.
     */
    public final class EnergyState extends PackRenderLayer.State {
        boolean active;
        boolean reaction;
        boolean slim;
        boolean hosted;
        int color;
        int core;
        int frame;
        int seed;
        float age;
        float morph;
        float form;
        float yaw;
        float scale;
        Vec3 position;
        List<Vec3> trail;
        Identifier skin;

        EnergyState(DataContext context) {
            super(PureEnergyLayer.this, context);
        }

        @Override
        public void extractRenderState(PackRenderLayer<?> layer, DataContext context) {
            super.extractRenderState(layer, context);
            // For non-living entities and entities with nothing visible, only active is set, which
            // makes both render methods return at once.
            if (!(context.getEntity() instanceof LivingEntity entity) || !PureEnergyLayer.visible(entity)) {
                this.active = false;
                return;
            }
            this.active = true;
            // Uses the game's partial tick, so the age and transitions match the entity's
            // interpolated position.
            float partial = Minecraft.getInstance().getDeltaTracker()
                    .getGameTimeDeltaPartialTick(false);
            this.age = entity.tickCount + partial;
            this.morph = PureEnergyLayer.phase(entity, partial);
            this.form = PureEnergyLayer.form(entity, partial);
            this.reaction = PureEnergyLayer.hitMorph(entity, partial);
            this.hosted = net.fenvilia.power.electrokinesis.ElectricalTraversal.inside(entity);
            // The colour is normalised so its brightest channel is 255 before the core colour is
            // derived from it.
            this.color = luminousHue(net.fenvilia.power.electrokinesis.ElectricalColors.color(entity));
            this.core = net.fenvilia.power.electrokinesis.ElectricalColors.core(this.color);
            // Cycles the three surface frames once per tick, offset by entity id so neighbouring
            // entities do not flicker in step. Example: tick 10 and id 4 give frame 14 mod 3 = 2.
            this.frame = Math.floorMod(entity.tickCount + entity.getId(), SURFACE.length);
            this.seed = entity.getId();
            this.yaw = entity.yBodyRot;
            this.scale = entity.getScale();
            this.position = entity.getPosition(partial);
            // Hit reactions use a short 1.8-block trail; otherwise the trail is 5 blocks.
            this.trail = PureEnergyLayer.trailPositions(entity, partial, this.reaction ? 1.8 : 5.0);
            // Non-player entities get the wide model and no skin texture, so submit only draws a
            // skin when the avatar render state provides one.
            if (entity instanceof AbstractClientPlayer player) {
                this.slim = player.getSkin().model() == PlayerModelType.SLIM;
                this.skin = player.getSkin().body().texturePath();
            } else {
                this.slim = false;
                this.skin = null;
            }
        }
    }

    @Override
    public EnergyState createState(DataContext context) {
        return new EnergyState(context);
    }

    /**
     * Packs both transitions into the colour's alpha byte: arrival is form in 21 steps (0 to 20),
     * and dissolve is the first 0.48 of the phase in 12 steps (0 to 11). They combine as arrival +
     * dissolve * 21, at most 251. Example: form 0.5 and phase 0.24 give 10 + 6 * 21 = 136.
     */
    private static int maskColor(int colour, EnergyState state) {
        int arrival = Math.clamp(Math.round(state.form * 20.0f), 0, 20);
        int dissolve = Math.clamp(Math.round(range(state.morph, 0.0f, 0.48f) * 11.0f), 0, 11);
        return (arrival + dissolve * 21) << 24 | colour & 0x00FFFFFF;
    }

    private static int skinColor(EnergyState state) {
        // With no phase the skin is drawn opaque white (-1); otherwise it is white with the mask
        // code in alpha.
        return state.morph <= 0.001f ? -1 : maskColor(0x00FFFFFF, state);
    }

    private static RenderType skinType(Identifier skin, EnergyState state, float clear) {
        // Without a phase the vanilla translucent type is used and nothing is cached.
        if (state.morph <= 0.001f) return RenderTypes.entityTranslucent(skin);
        SkinKey key = new SkinKey(skin, state.slim);
        // Built once per skin and width, binding the skin as Sampler0 and the matching arrival
        // mask; the cache evicts entries beyond 64.
        return SKIN_TYPES.computeIfAbsent(key, id -> RenderType.create("fenvilia_pure_skin",
                RenderSetup.builder(SKIN_TRANSITION).withTexture("Sampler0", id.texture())
                        .withTexture("PureArrival", ARRIVAL[id.slim() ? 1 : 0]).useLightmap().useOverlay()
                        .sortOnUpload().createRenderSetup()));
    }

    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector collector,
                       EntityModel<LivingEntityRenderState> entityModel, LivingEntityRenderState entityState,
                       EnergyState renderState, int packedLight, float partialTick, float netHeadYaw, float headPitch) {
        if (!renderState.active) return;
        // Skin visibility is 1 at phase 0 and 0 from phase 0.48 on, so the skin and surface
        // overlay are only drawn in the first part of the phase.
        float clear = 1.0f - range(renderState.morph, 0.0f, 0.48f);
        // Prefers the skin on the avatar render state and falls back to the one captured in the
        // snapshot.
        Identifier skin = entityState instanceof AvatarRenderState avatarState
                ? avatarState.skin.body().texturePath() : renderState.skin;
        if (clear > 0.001f) {
            if (skin != null) {
                collector.submitModel(entityModel, entityState, matrices, skinType(skin, renderState, clear),
                        packedLight, OverlayTexture.NO_OVERLAY, skinColor(renderState), null, 0, null);
            }
            // Surface overlay at full brightness, tinted with the energy colour and carrying the
            // same mask code in alpha as the skin.
            collector.submitModel(entityModel, entityState, matrices,
                    SURFACE_TYPES[renderState.slim ? 1 : 0][renderState.frame], FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    maskColor(renderState.color, renderState), null, 0, null);
        }

        float form = renderState.form;
        // sin(pi * form) peaks at form 0.5, so bolts flare midway through appearing or
        // disappearing and calm once fully formed.
        float excitation = (float) Math.sin(Math.PI * form);
        // Energy is full during a hit reaction; otherwise it reaches 1 over the first 0.2 of the
        // phase, and the mid-form flare can raise it further. Example: form 0.5 and phase 0 give
        // excitation 1 and energy 1.
        float energy = Math.max(renderState.reaction ? 1.0f : range(renderState.morph, 0.0f, 0.2f),
                excitation * excitation);
        // Keeps a faint 0.025 base when energy is 0, scaled by form so nothing shows before the
        // entity appears.
        float alpha = form * (0.025f + 0.975f * energy);
        // Past phase 0.999 the 0.87 to 1 fade below has taken the bolts to zero, so drawing stops.
        if (renderState.morph >= 0.999f || alpha < 0.001f) return;

        LaserRenderer.Colors colors = new LaserRenderer.Colors(renderState.color, renderState.core);
        for (int b = 0; b < BONES.length; b++) {
            // Bones the model lacks, or that have no cubes, are skipped.
            List<ModelPart> path = ModelUtil.resolvePath(entityModel, BONES[b]);
            if (path.isEmpty()) continue;
            AABB box = ModelUtil.getCubeBounds(path.getLast());
            if (box == null) continue;
            // A fresh stack holds only the bone chain's transforms, giving points in model space;
            // the layer matrices are applied when the polylines are drawn.
            PoseStack pose = new PoseStack();
            for (ModelPart part : path) part.translateAndRotate(pose);

            int branches = energy > 0.05f ? 8 : 2;
            // Join order by bone index: arms (2, 3) first at 0, then legs at 0.08, body at 0.15
            // and head at 0.28.
            float stagger = b == 2 || b == 3 ? 0.0f : b == 0 ? 0.28f : b == 1 ? 0.15f : 0.08f;
            // Example: form 0.5 gives the arms range(0.5, 0, 0.5) = 1 and the head smooth(0.44),
            // about 0.41.
            float joinedness = range(form, stagger, stagger + 0.5f);
            for (int r = 0; r < branches; r++) {
                // Seeds are fixed per entity, bone and ray, so each bolt keeps its own path from
                // frame to frame.
                int seed = renderState.seed * 9187 + b * 3719 + r * 197;
                ArrayList<Vec3> rayPoints = new ArrayList<>();
                // Seven points from bottom to top of the bone box (v from 0 to 1), with u and w
                // swaying over time between 0.04 and 0.96 of the box width and depth.
                for (int i = 0; i < 7; i++) {
                    float v = i / 6.0f;
                    double u = 0.5 + 0.46 * Math.sin(seed + i * 2.8 + renderState.age * 0.42);
                    double w = 0.5 + 0.46 * Math.cos(seed * 1.7 + i * 3.9 - renderState.age * 0.53);
                    Vector3f model = new Vector3f(
                            (float) (box.minX + u * box.getXsize()),
                            (float) (box.minY + v * box.getYsize()),
                            (float) (box.minZ + w * box.getZsize()));
                    pose.last().pose().transformPosition(model);
                    Vec3 surface = new Vec3(model.x, model.y, model.z);
                    // In a normal morph a point only starts peeling away after the skin has gone
                    // at phase 0.48, and later for higher points and later-joining bones. Hit
                    // reactions start at 0.08 and finish at 0.95.
                    float raySeparation = !renderState.reaction ? range(renderState.morph,
                            0.48f + stagger * 0.22f + v * 0.07f, 0.93f + stagger * 0.15f)
                            : range(renderState.morph, 0.08f + stagger * 0.1f, 0.95f);
                    if (raySeparation <= 0.0f) {
                        rayPoints.add(surface);
                    } else {
                        Vec3 lightning = renderState.reaction
                                ? scatterPoint(renderState, v, b, r)
                                : trailPoint(renderState, v, b, r);
                        // Move the body point towards its scatter or trail target.
                        rayPoints.add(surface.lerp(lightning, raySeparation));
                    }
                }
                float flicker = 0.8f + 0.2f * (float) Math.sin(renderState.age * 1.7 + seed);
                // Bolt brightness combines alpha, joining, a flicker between 0.6 and 1, and a fade
                // to 0 over phase 0.87 to 1.
                SPARK.renderPolyline(matrices, collector, colors, rayPoints, (int) renderState.age, partialTick,
                        alpha * joinedness * flicker * (1.0f - range(renderState.morph, 0.87f, 1.0f)), 0.6f + 0.4f * energy);

                // Two short deterministic forks per ray.
                for (int junction = 0; junction < 2; junction++) {
                    // Forks start at points 2 and 4, so at + 1 stays within the seven points.
                    int at = 2 + junction * 2;
                    Vec3 start = rayPoints.get(at);
                    // The end lies 70 percent of the way to the next point, nudged by a small
                    // seeded offset, and the raised midpoint bends the fork.
                    Vec3 end = start.lerp(rayPoints.get(at + 1), 0.7).add(
                            Math.sin(seed + junction + renderState.age) * 0.065,
                            Math.cos(seed + junction) * 0.045,
                            Math.cos(seed - junction + renderState.age) * 0.065);
                    SPARK.renderPolyline(matrices, collector, colors,
                            List.of(start, start.lerp(end, 0.45).add(0.0, 0.035, 0.0), end),
                            (int) renderState.age, partialTick,
                            alpha * 0.65f, 0.5f);
                }
            }
        }
    }

    /**
     * Burst target around model point (0, 0.6, 0). The direction comes from the same seed formula
     * as the bolts, the radius grows from 0.2 at v 0 to between 1.4 and 2.4 at v 1, and y is
     * capped at 1.45.
     */
    private static Vec3 scatterPoint(EnergyState state, float v, int part, int ray) {
        double stable = state.seed * 9187 + part * 3719 + ray * 197;
        Vec3 direction = new Vec3(Math.sin(stable * 0.71), Math.cos(stable * 1.13) * 0.8,
                Math.sin(stable * 1.61)).normalize();
        double radius = 0.2 + v * (1.7 + 0.5 * Math.sin(stable));
        Vec3 point = new Vec3(0.0, 0.6, 0.0).add(direction.scale(radius));
        return new Vec3(point.x, Math.min(1.45, point.y), point.z);
    }

    /**
     * Maps a fraction v along the trail to a point in the body's model space. It interpolates
     * along the world trail, offsets upward, takes the point relative to the entity divided by
     * scale, rotates by body yaw, then adds a small time-varying wobble.
     */
    private static Vec3 trailPoint(EnergyState state, float v, int part, int ray) {
        List<Vec3> trail = state.trail;
        // Example: six trail points and v 0.5 give exact 2.5, halfway between points 2 and 3; v 1
        // is clamped to segment 4 with fraction 1, the last point.
        float exact = v * (trail.size() - 1);
        int segment = Math.min(trail.size() - 2, (int) exact);
        Vec3 world = trail.get(segment).lerp(trail.get(segment + 1), exact - segment)
                .add(0.0, state.hosted ? 0.02 : 0.15, 0.0);
        Vec3 delta = world.subtract(state.position).scale(1.0f / state.scale);
        double yaw = Math.toRadians(state.yaw);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        double radius = 0.035 + 0.04 * Math.sin(state.age * 0.4 + ray + part + v * 4.0f);
        // y is 1.5 minus the height, so a point level with the feet lands at 1.5 and one 1.5
        // blocks higher lands at 0.
        return new Vec3(cos * delta.x + sin * delta.z + Math.sin(ray + part + v * 8.0f) * radius,
                1.5 - delta.y + Math.cos(ray + v * 7.0f) * radius,
                sin * delta.x - cos * delta.z);
    }

    /**
     * First-person arm version: draws the skin and surface overlay until the skin has fully
     * dissolved, then four sparks along the arm box with no trail or burst. Spark brightness also
     * scales with clear, so the arm sparks fade out with the skin.
     */
    @Override
    public void submitArm(PoseStack matrices, SubmitNodeCollector collector,
                          HumanoidArm side, ModelPart arm, AvatarRenderer<?> vanillaRenderer,
                          EnergyState renderState, int packedLight) {
        if (!renderState.active) return;
        float clear = 1.0f - range(renderState.morph, 0.0f, 0.48f);
        if (clear < 0.001f) return;
        if (renderState.skin != null) {
            collector.submitModelPart(arm, matrices, skinType(renderState.skin, renderState, clear), packedLight,
                    OverlayTexture.NO_OVERLAY, null, false, false, skinColor(renderState), null, 0);
        }
        collector.submitModelPart(arm, matrices, SURFACE_TYPES[renderState.slim ? 1 : 0][renderState.frame], FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                null, false, false, maskColor(renderState.color, renderState), null, 0);

        AABB box = ModelUtil.getCubeBounds(arm);
        if (box == null) return;
        matrices.pushPose();
        // Applies the arm's transform inside a pushed pose so spark points can stay in the arm's
        // own box coordinates; popPose restores the caller's matrices.
        arm.translateAndRotate(matrices);
        LaserRenderer.Colors colors = new LaserRenderer.Colors(renderState.color, renderState.core);
        // Same energy as in submit, without the hit-reaction override.
        float energy = Math.max(range(renderState.morph, 0.0f, 0.2f),
                (float) Math.pow(Math.sin(Math.PI * renderState.form), 2));
        for (int r = 0; r < 4; r++) {
            ArrayList<Vec3> path = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                double u = 0.5 + 0.45 * Math.sin(r * 71 + i * 2.7 + renderState.age * 0.4);
                double w = 0.5 + 0.45 * Math.cos(r * 31 + i * 3.2 - renderState.age * 0.5);
                path.add(new Vec3(box.minX + u * box.getXsize(), box.minY + i / 5.0 * box.getYsize(),
                        box.minZ + w * box.getZsize()));
            }
            SPARK.renderPolyline(matrices, collector, colors, path, (int) renderState.age, 0.0f,
                    renderState.form * (0.025f + 0.7f * energy) * clear, 0.6f);
        }
        matrices.popPose();
    }

    @Override
    public PackRenderLayerSerializer<?> getSerializer() {
        return serializer;
    }
}

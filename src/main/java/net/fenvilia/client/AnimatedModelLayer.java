/*
 * A configurable render layer whose settings are those of Palladium's default layer plus an
 * optional render type. In third person, submit forwards to the wrapped default layer with its own
 * nested state. In first person, submitArm bakes the wrapped layer's model once per model layer,
 * poses its arm child from the vanilla arm and the player's animation manager, and submits it with
 * the texture, tint, light emission and foil from that nested state. The State mirrors every tick,
 * context update and extraction into the nested state. On extraction it flags a mantis or lynx
 * model shown with the pure energy layer, and while that flag is set both paths draw nothing.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.zigythebird.playeranim.accessors.IAnimatedAvatar;
import com.zigythebird.playeranim.animation.AvatarAnimManager;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.model.PoseSnapshotModel;
import net.threetag.palladium.client.renderer.RenderTypeFunction;
import net.threetag.palladium.client.renderer.RenderTypeRegistry;
import net.threetag.palladium.client.renderer.entity.layer.pack.DefaultPackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializers;
import net.threetag.palladium.client.util.ModelUtil;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;

/**
 * Wraps Palladium's default render layer: third person delegates to it unchanged, while first person renders the
 * animated arm child of the layer's model.
 */
public final class AnimatedModelLayer extends PackRenderLayer<AnimatedModelLayer.State> {
    /**
     * The default layer's fields are decoded inline from the same map and become the delegate;
     * render_type falls back to entity cutout and is used only for the first-person arm.
     */
    private static final MapCodec<AnimatedModelLayer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DefaultPackRenderLayer.CODEC.forGetter(l -> l.delegate),
            RenderTypeRegistry.CODEC.optionalFieldOf("render_type", RenderTypeRegistry.ENTITY_CUTOUT)
                    .forGetter(l -> l.renderType)).apply(i, AnimatedModelLayer::new));
    private static final PackRenderLayerSerializer<AnimatedModelLayer> SERIALIZER = new PackRenderLayerSerializer<>() {
        @Override public MapCodec<AnimatedModelLayer> codec() { return CODEC; }
        @Override
        public void addDocumentation(CodecDocumentationBuilder<PackRenderLayer<? extends PackRenderLayer.State>, AnimatedModelLayer> b,
                HolderLookup.Provider p) {
            // Reuses the default layer's field documentation, then replaces its description.
            PackRenderLayerSerializers.DEFAULT.addDocumentation(b, p);
            b.setDescription("Native render_layer settings, preserving PAL animations of custom arm children in first person. Third person delegates unchanged to Palladium. No power/implant-specific rendering or frame-time ability scans.");
        }
    };

    private final DefaultPackRenderLayer delegate;
    private final RenderTypeFunction renderType;

    private AnimatedModelLayer(DefaultPackRenderLayer delegate, RenderTypeFunction renderType) {
        // Shares the delegate's properties so both layers work from the same settings.
        super(delegate.getProperties());
        this.delegate = delegate;
        this.renderType = renderType;
    }

    public static void register(RegisterRenderLayerTypesEvent event) {
        event.register(Identifier.parse("fenvilia:animated_model_layer"), SERIALIZER);
    }

    @Override public PackRenderLayerSerializer<?> getSerializer() { return SERIALIZER; }
    @Override public State createState(DataContext context) { return new State(this, context); }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector,
            EntityModel<LivingEntityRenderState> model, LivingEntityRenderState entity,
            State state, int light, float partialTick, float limbSwing, float limbAmount) {
        // Nothing is drawn while the flag computed during extraction is on.
        if (state.electricalCyberneticLimb) {
            return;
        }
        delegate.submit(pose, collector, model, entity, state.nativeState, light, partialTick, limbSwing, limbAmount);
    }

    /** Resets the model, copies the vanilla arm onto the matching arm child and applies the player's animation. */
    public static void applyArmPose(ModelPart root, ModelPart vanillaArm, HumanoidArm side,
            AvatarAnimManager animation) {
        // Every part is reset and made drawable first, because the baked root is reused across
        // frames and would otherwise keep the previous frame's pose or visibility.
        root.getAllParts().forEach(p -> { p.resetPose(); p.visible = true; p.skipDraw = false; });
        String name = side == HumanoidArm.RIGHT ? "right_arm" : "left_arm";
        // Models without the matching arm child are left reset and unposed.
        if (!root.hasChild(name)) {
            return;
        }
        ModelPart arm = root.getChild(name);
        ModelUtil.copyProperties(vanillaArm, arm);
        // The arm itself keeps its native posture after animating; only its children keep the animated pose.
        GunAimView.nativeArm(vanillaArm, arm);
        // storePose and loadPose cover only this part's own transform, so what animate applies to
        // its descendants survives the reload.
        PartPose posture = arm.storePose();
        DefaultPackRenderLayer.animate(arm, name, animation);
        arm.loadPose(posture);
    }

    /** Renders the animated arm child of the layer's model in first person. */
    @Override
    public void submitArm(PoseStack pose, SubmitNodeCollector collector, HumanoidArm side, ModelPart vanillaArm,
            AvatarRenderer<?> renderer, State state, int light) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player there is no animation manager to read, so nothing is drawn.
        if (player == null || state.electricalCyberneticLimb) {
            return;
        }
        // The nested state's model layer is read after its extraction; without it there is no
        // model to bake.
        var nativeLayer = state.nativeState.modelLayer;
        if (nativeLayer == null) {
            return;
        }
        // Baked roots are cached per model layer.
        ModelPart root = armModels.computeIfAbsent(nativeLayer,
                l -> Minecraft.getInstance().getEntityModels().bakeLayer(l));
        // applyArmPose also returns early when the arm child is missing, so the check is repeated
        // below to skip submission.
        applyArmPose(root, vanillaArm, side, ((IAnimatedAvatar) player).playerAnimLib$getAnimManager());
        String name = side == HumanoidArm.RIGHT ? "right_arm" : "left_arm";
        if (!root.hasChild(name)) {
            return;
        }
        ModelPart arm = root.getChild(name);
        var nativeState = state.nativeState;
        // Combines the incoming light with the layer's emission value.
        int packedLight = LightCoordsUtil.lightCoordsWithEmission(
                light, nativeState.lightEmission);
        // Keyed by part identity, so each baked arm gets one wrapper that is reused across frames.
        // The render type actually passed below comes from the configured render_type and the
        // texture.
        var model = snapshots.computeIfAbsent(arm, p -> new PoseSnapshotModel(
                p, RenderTypes::entityCutout));
        // Captured after posing, so both submissions use this frame's arm transforms.
        var snapshot = model.capture();
        collector.submitModel(model, snapshot, pose, renderType.getRenderType(nativeState.texture), packedLight,
                OverlayTexture.NO_OVERLAY, nativeState.tint, null, 0, null);
        // Foil adds a second pass of the same snapshot with the armor glint render type.
        if (nativeState.hasFoil) {
            collector.submitModel(model, snapshot, pose, RenderTypes.armorEntityGlint(),
                    packedLight, OverlayTexture.NO_OVERLAY, nativeState.tint, null, 0, null);
        }
    }

    private final Map<ModelLayerLocation, ModelPart> armModels = new HashMap<>();
    private final Map<ModelPart, PoseSnapshotModel> snapshots =
            new IdentityHashMap<>();

    public static final class State extends PackRenderLayer.State {
        private final DefaultPackRenderLayer.LayerState nativeState;
        /**
         * Set during extraction and read by both submit paths.
         */
        private boolean electricalCyberneticLimb;

        private State(AnimatedModelLayer layer, DataContext context) {
            super(layer, context);
            // Nested state of the wrapped default layer, passed to it in place of this State.
            nativeState = layer.delegate.createState(context);
        }

        @Override
        public void tick(LivingEntity entity) {
            super.tick(entity);
            nativeState.tick(entity);
        }

        @Override
        public void updateContext(DataContext context) {
            super.updateContext(context);
            // While the superclass constructor runs, nativeState is not yet assigned and reads as
            // null, so any call made from there is not forwarded.
            if (nativeState != null) {
                nativeState.updateContext(context);
            }
        }

        @Override
        public void extractRenderState(PackRenderLayer<?> layer, DataContext context) {
            // The nested extraction must come first because the check below reads its model layer.
            super.extractRenderState(layer, context);
            nativeState.extractRenderState(((AnimatedModelLayer) layer).delegate, context);
            // Cleared on each extraction so the flag does not outlive a change of model or entity.
            electricalCyberneticLimb = false;
            if (nativeState.modelLayer != null && context.getEntity() instanceof LivingEntity living) {
                var id = nativeState.modelLayer.model();
                // Only fenvilia mantis and lynx models count, and only while the pure energy layer
                // is visible on the entity.
                electricalCyberneticLimb = id.getNamespace().equals("fenvilia")
                        && (id.getPath().startsWith("cybernetics/mantis/") || id.getPath().startsWith("cybernetics/lynx/"))
                        && PureEnergyLayer.visible(living);
            }
        }

    }
}

/*
 * Draws Palladium's thruster effect attached to sockets in a separately baked model, so the
 * thrusters follow that model's animated parts. The layer pairs a default pack layer, used only
 * for its model layer and bone animation, with a thruster layer that does the drawing. State holds
 * one sub-state for each, plus the avatar's animation manager captured during render-state
 * extraction. In submit, the cached socket model is posed from the parent's body and the
 * animation, its exhaust sockets are turned, and the result is passed to the thruster layer as its
 * parent model. Nothing is drawn for the first-person arm.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.zigythebird.playeranim.accessors.IAnimatedAvatar;
import com.zigythebird.playeranim.animation.AvatarAnimManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.model.LeggedModel;
import net.threetag.palladium.client.renderer.entity.layer.pack.DefaultPackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializers;
import net.threetag.palladium.client.renderer.entity.layer.pack.ThrusterPackRenderLayer;
import net.threetag.palladium.client.util.ModelUtil;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;

public final class MountedThrusterLayer extends PackRenderLayer<MountedThrusterLayer.State> {
    /**
     * The mount is read from a nested "mount" object, while the thruster's own fields sit at the
     * top level of the same entry.
     */
    private static final MapCodec<MountedThrusterLayer> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            DefaultPackRenderLayer.CODEC.codec().fieldOf("mount").forGetter(l -> l.mount),
            ThrusterPackRenderLayer.CODEC.forGetter(l -> l.effect)
    ).apply(inst, MountedThrusterLayer::new));

    private final DefaultPackRenderLayer mount;
    private final ThrusterPackRenderLayer effect;
    /**
     * Baked socket models are cached per model layer, so each layer is baked once and its parts
     * are reset and reused every frame.
     */
    private final Map<ModelLayerLocation, SocketModel> models = new HashMap<>();

    private MountedThrusterLayer(DefaultPackRenderLayer mount, ThrusterPackRenderLayer effect) {
        // Layer properties come from the thruster part alone.
        super(effect.getProperties());
        this.mount = mount;
        this.effect = effect;
    }

    public static void register(RegisterRenderLayerTypesEvent event) {
        event.register(Identifier.parse("fenvilia:mounted_thrusters"), SERIALIZER);
    }

    public static final class State extends PackRenderLayer.State {
        private final DefaultPackRenderLayer.LayerState mount;
        private final ThrusterPackRenderLayer.LayerState effect;
        private AvatarAnimManager animation;

        private State(MountedThrusterLayer layer, DataContext context) {
            super(layer, context);
            this.mount = layer.mount.createState(context);
            this.effect = layer.effect.createState(context);
        }

        @Override public void tick(LivingEntity entity) { super.tick(entity); mount.tick(entity); effect.tick(entity); }

        @Override
        public void updateContext(DataContext context) {
            super.updateContext(context);
            if (mount != null) mount.updateContext(context);
            if (effect != null) effect.updateContext(context);
        }

        @Override
        public void markForRemoval() {
            super.markForRemoval();
            mount.markForRemoval();
            effect.markForRemoval();
        }

        /**
         * The state counts as removed only once the thruster sub-state is marked as well; the
         * mount's removal flag is not consulted.
         */
        @Override public boolean isMarkedForRemoval() { return super.isMarkedForRemoval() && effect.isMarkedForRemoval(); }

        @Override
        public void extractRenderState(PackRenderLayer<?> layer, DataContext context) {
            super.extractRenderState(layer, context);
            var original = (MountedThrusterLayer) layer;
            mount.extractRenderState(original.mount, context);
            effect.extractRenderState(original.effect, context);
            // The animation manager is kept only for entities that carry the animation library's
            // avatar accessor. For any other entity it is null, and submit draws nothing.
            animation = context.getLivingEntity() instanceof IAnimatedAvatar animated ? animated.playerAnimLib$getAnimManager() : null;
        }
    }

    /**
     * Humanoid model built from the mount layer's body and limbs; through LeggedModel it also
     * exposes its legs to the thruster layer.
     */
    private static final class SocketModel extends HumanoidModel<HumanoidRenderState> implements LeggedModel {
        private SocketModel(ModelPart root) { super(skeleton(root)); }

        /**
         * The baked layer must contain all five body and limb parts, since getChild is called for
         * each one.
         */
        private static ModelPart skeleton(ModelPart nativeRoot) {
            // Takes the body and limbs from the baked layer; head and hat are empty placeholders.
            var hat = new ModelPart(List.of(), Map.of());
            var head = new ModelPart(List.of(), Map.of("hat", hat));
            var parts = new HashMap<String, ModelPart>();
            for (var name : List.of("body", "left_arm", "right_arm", "left_leg", "right_leg"))
                parts.put(name, nativeRoot.getChild(name));
            parts.put("head", head);
            parts.put("hat", hat);
            return new ModelPart(List.of(), parts);
        }

        @Override public ModelPart getLeg(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? leftLeg : rightLeg; }

        @Override
        public void translateToLeg(LivingEntityRenderState state, HumanoidArm arm, PoseStack poseStack) {
            // Applies the chosen leg's translation and rotation to the pose stack.
            getLeg(arm).translateAndRotate(poseStack);
        }
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector queue, EntityModel<LivingEntityRenderState> parent,
                       LivingEntityRenderState state, State renderState, int packedLight, float partialTick,
                       float animationSpeed, float ageInTicks) {
        // All three are needed: a humanoid parent to copy the body from, a model layer to bake,
        // and an animation manager to pose the sockets.
        if (!(parent instanceof HumanoidModel<?> humanoid) || renderState.mount.modelLayer == null || renderState.animation == null) return;
        var model = models.computeIfAbsent(renderState.mount.modelLayer,
                layer -> new SocketModel(Minecraft.getInstance().getEntityModels().bakeLayer(layer)));
        // Every part is reset and made drawable each frame, so pose and visibility changes from an
        // earlier frame do not carry over into the cached model.
        model.root().getAllParts().forEach(part -> { part.resetPose(); part.visible = true; part.skipDraw = false; });
        // The socket body takes the parent body's transform, so the sockets sit on the rendered
        // player.
        ModelUtil.copyProperties(humanoid.body, model.body);
        // Animate the sockets below the body, but keep the body's own pose copied from the parent model.
        var bodyPose = model.body.storePose();
        DefaultPackRenderLayer.animate(model.body, "body", renderState.animation);
        model.body.loadPose(bodyPose);
        // Turn each exhaust socket a quarter turn about X.
        for (var side : List.of("right", "left")) {
            // The rotation adds to whatever the animation set. The named flight root, engine and
            // exhaust parts must exist under the body.
            model.body.getChild("ha_back_flight_root")
                    .getChild("ha_back_engine_" + side)
                    .getChild("ha_back_exhaust_" + side).xRot += Mth.HALF_PI;
        }
        // The thruster layer receives the socket model as its parent, so its effects follow the
        // animated sockets rather than the player model.
        effect.submit(poseStack, queue, model, state, renderState.effect, packedLight, partialTick, animationSpeed, ageInTicks);
    }

    @Override
    public void submitArm(PoseStack poseStack, SubmitNodeCollector queue, HumanoidArm arm, ModelPart modelPart,
                          AvatarRenderer<?> renderer, State state, int packedLight) {}

    @Override public State createState(DataContext context) { return new State(this, context); }
    @Override public PackRenderLayerSerializer<?> getSerializer() { return SERIALIZER; }

    private static final PackRenderLayerSerializer<MountedThrusterLayer> SERIALIZER = new PackRenderLayerSerializer<>() {
        @Override public MapCodec<MountedThrusterLayer> codec() { return CODEC; }
        // The documentation reuses the thruster layer's entries and adds the mount field.
        @Override public void addDocumentation(CodecDocumentationBuilder<PackRenderLayer<? extends PackRenderLayer.State>, MountedThrusterLayer> b, HolderLookup.Provider lookup) {
            PackRenderLayerSerializers.THRUSTERS.addDocumentation(b, lookup);
            b.add("mount", TYPE_ANY, "Native model-layer skeleton containing the equipment sockets; only sockets are used, never a second armor draw.");
            b.setDescription("The unchanged Palladium thruster renderer, textures, pulse, flight-speed scaling and bloom, following native animated equipment sockets.");
        }
    };
}

// Stand-in for Palladium's DefaultPackRenderLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import net.threetag.palladium.client.model.PoseSnapshotModel;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.HumanoidArm;
import net.threetag.palladium.client.util.ModelUtil;
import net.threetag.palladium.logic.context.DataContext;

/** A model layer drawn over the entity's model with a texture, tint, glow and glint. */
public class DefaultPackRenderLayer extends PackRenderLayer<DefaultPackRenderLayer.LayerState> {
    public static final MapCodec<DefaultPackRenderLayer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("model_layer").forGetter(l -> l.modelLayer.model()),
            net.threetag.palladium.client.texture.ClientTextureSources.CODEC.fieldOf("texture").forGetter(l -> l.texture),
            Codec.INT.optionalFieldOf("tint", -1).forGetter(l -> l.tint),
            Codec.intRange(0, 15).optionalFieldOf("light_emission", 0).forGetter(l -> l.lightEmission),
            Codec.BOOL.optionalFieldOf("foil", false).forGetter(l -> l.foil),
            propertiesCodec()).apply(i, (model, texture, tint, light, foil, properties) ->
            new DefaultPackRenderLayer(new ModelLayerLocation(model, "main"), texture, tint, light, foil, properties)));

    private final ModelLayerLocation modelLayer;
    private final net.threetag.palladium.texture.TextureSource texture;
    private final int tint;
    private final int lightEmission;
    private final boolean foil;
    private final Map<ModelLayerLocation, ModelPart> baked = new HashMap<>();

    public DefaultPackRenderLayer(ModelLayerLocation modelLayer, net.threetag.palladium.texture.TextureSource texture, int tint, int lightEmission, boolean foil,
                                  PackRenderLayerProperties properties) {
        super(properties);
        this.modelLayer = modelLayer;
        this.texture = texture;
        this.tint = tint;
        this.lightEmission = lightEmission;
        this.foil = foil;
    }

    @Override
    public PackRenderLayerSerializer<?> getSerializer() {
        return PackRenderLayerSerializers.DEFAULT;
    }

    @Override
    public LayerState createState(DataContext context) {
        return new LayerState(this, context);
    }

    /** Moves the part by the animation manager's transform of the bone with the name. */
    public static void animate(ModelPart part, String name, AvatarAnimManager animation) {
        if (animation == null) return;
        PlayerAnimBone bone = new PlayerAnimBone(name);
        animation.get3DTransform(bone);
        part.x += bone.position.x;
        part.y -= bone.position.y;
        part.z += bone.position.z;
        part.xRot += bone.rotation.x;
        part.yRot += bone.rotation.y;
        part.zRot += bone.rotation.z;
        part.xScale *= bone.scale.x;
        part.yScale *= bone.scale.y;
        part.zScale *= bone.scale.z;
    }

    private ModelPart root(LayerState state) {
        return state.modelLayer == null ? null
                : baked.computeIfAbsent(state.modelLayer, l -> Minecraft.getInstance().getEntityModels().bakeLayer(l));
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, EntityModel<LivingEntityRenderState> parentModel,
                       LivingEntityRenderState entityState, LayerState state, int light, float partialTick, float limbSwing, float limbSwingAmount) {
        ModelPart root = root(state);
        if (root == null || state.texture == null) return;
        // The layer follows the parent model's pose part by part.
        for (String name : new String[]{"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            if (root.hasChild(name) && parentModel.root().hasChild(name)) ModelUtil.copyProperties(parentModel.root().getChild(name), root.getChild(name));
        }
        // The pose is captured now, so later posing of the shared parts cannot change what is drawn.
        PoseSnapshotModel snapshotModel = getSnapshotModel(root);
        collector.submitModel(snapshotModel, snapshotModel.capture(), pose, RenderTypes.entityCutout(state.texture),
                LightCoordsUtil.lightCoordsWithEmission(light, state.lightEmission), OverlayTexture.NO_OVERLAY, state.tint, null, 0, null);
    }

    private final java.util.Map<ModelPart, PoseSnapshotModel> snapshotModels = new java.util.IdentityHashMap<>();

    /** The snapshot model over this root part, made on first use. */
    protected PoseSnapshotModel getSnapshotModel(ModelPart root) {
        return snapshotModels.computeIfAbsent(root, part -> new PoseSnapshotModel(part, RenderTypes::entityCutout));
    }

    @Override
    public void submitArm(PoseStack pose, SubmitNodeCollector collector, HumanoidArm arm, ModelPart armPart,
                          AvatarRenderer<?> renderer, LayerState state, int light) {
        ModelPart root = root(state);
        String name = arm == HumanoidArm.RIGHT ? "right_arm" : "left_arm";
        if (root == null || state.texture == null || !root.hasChild(name)) return;
        ModelUtil.copyProperties(armPart, root.getChild(name));
        collector.submitModelPart(root.getChild(name), pose, RenderTypes.entityCutout(state.texture),
                LightCoordsUtil.lightCoordsWithEmission(light, state.lightEmission), OverlayTexture.NO_OVERLAY, null);
    }

    /** What one entity draws of the layer this frame. */
    public static class LayerState extends PackRenderLayer.State {
        public ModelLayerLocation modelLayer;
        public Identifier texture;
        public int tint = -1;
        public int lightEmission;
        public boolean hasFoil;

        public LayerState(PackRenderLayer<?> layer, DataContext context) {
            super(layer, context);
        }

        @Override
        public void extractRenderState(PackRenderLayer<?> layer, DataContext context) {
            super.extractRenderState(layer, context);
            if (layer instanceof DefaultPackRenderLayer source) {
                modelLayer = source.modelLayer;
                texture = source.texture.getTexture(context);
                tint = source.tint;
                lightEmission = source.lightEmission;
                hasFoil = source.foil;
            }
        }
    }
}

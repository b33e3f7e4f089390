// Stand-in for Palladium's ThrusterPackRenderLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.logic.context.DataContext;

/** Thruster flames under the feet and hands while flying; the stand-in draws nothing. */
public class ThrusterPackRenderLayer extends PackRenderLayer<ThrusterPackRenderLayer.LayerState> {
    public static final MapCodec<ThrusterPackRenderLayer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("texture").forGetter(l -> l.texture),
            propertiesCodec()).apply(i, ThrusterPackRenderLayer::new));

    private final Identifier texture;

    public ThrusterPackRenderLayer(Identifier texture, PackRenderLayerProperties properties) {
        super(properties);
        this.texture = texture;
    }

    @Override
    public PackRenderLayerSerializer<?> getSerializer() {
        return PackRenderLayerSerializers.THRUSTERS;
    }

    @Override
    public LayerState createState(DataContext context) {
        return new LayerState(this, context);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, EntityModel<LivingEntityRenderState> parentModel,
                       LivingEntityRenderState entityState, LayerState state, int light, float partialTick, float limbSwing, float limbSwingAmount) {
    }

    /** Draws the thrusters at the legs of a humanoid model. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, net.minecraft.client.model.HumanoidModel<?> model,
                       LivingEntityRenderState entityState, LayerState state, int light, float partialTick, float limbSwing, float limbSwingAmount) {
    }

    /** What one entity draws of the layer this frame. */
    public static class LayerState extends PackRenderLayer.State {
        public LayerState(PackRenderLayer<?> layer, DataContext context) {
            super(layer, context);
        }
    }
}

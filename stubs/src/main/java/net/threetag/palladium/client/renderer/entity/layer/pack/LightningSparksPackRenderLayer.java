// Stand-in for Palladium's LightningSparksPackRenderLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.logic.context.DataContext;

/** Sparks crawling over the entity's model, in an RGB colour read from a value; the stand-in draws nothing. */
public class LightningSparksPackRenderLayer extends PackRenderLayer<LightningSparksPackRenderLayer.State> {
    /** Reads {"color": RGB number or value}. */
    public static final com.mojang.serialization.MapCodec<LightningSparksPackRenderLayer> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
                    net.threetag.palladium.logic.value.Value.NUMBER_CODEC.fieldOf("color").forGetter(l -> l.color),
                    propertiesCodec()).apply(i, LightningSparksPackRenderLayer::new));

    private final net.threetag.palladium.logic.value.Value color;

    public LightningSparksPackRenderLayer(net.threetag.palladium.logic.value.Value color, PackRenderLayerProperties properties) {
        super(properties);
        this.color = color;
    }

    @Override
    public PackRenderLayerSerializer<?> getSerializer() {
        return PackRenderLayerSerializers.LIGHTNING_SPARKS;
    }

    @Override
    public State createState(DataContext context) {
        return new State(this, context);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, EntityModel<LivingEntityRenderState> parentModel,
                       LivingEntityRenderState entityState, State state, int light, float partialTick, float limbSwing, float limbSwingAmount) {
    }

    /** The sparks' age and colour for one entity. */
    public static class State extends PackRenderLayer.State {
        private int age;
        /** The RGB colour the sparks were last ticked in, from the layer's value in the entity's context. */
        public int color;

        public State(PackRenderLayer<?> layer, DataContext context) {
            super(layer, context);
        }

        @Override
        public void tick(LivingEntity entity) {
            age++;
            color = ((Number) ((LightningSparksPackRenderLayer) layer()).color.get(getContext())).intValue();
        }
    }
}

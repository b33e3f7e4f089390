// Stand-in for Palladium's LightningSparksPackRenderLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.logic.context.DataContext;

/** Sparks crawling over the entity's model; the stand-in draws nothing. */
public class LightningSparksPackRenderLayer extends PackRenderLayer<LightningSparksPackRenderLayer.State> {
    public LightningSparksPackRenderLayer(PackRenderLayerProperties properties) {
        super(properties);
    }

    @Override
    public PackRenderLayerSerializer<?> getSerializer() {
        return null;
    }

    @Override
    public State createState(DataContext context) {
        return new State(this, context);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, EntityModel<LivingEntityRenderState> parentModel,
                       LivingEntityRenderState entityState, State state, int light, float partialTick, float limbSwing, float limbSwingAmount) {
    }

    /** The sparks' age for one entity. */
    public static class State extends PackRenderLayer.State {
        private int age;

        public State(PackRenderLayer<?> layer, DataContext context) {
            super(layer, context);
        }

        @Override
        public void tick(LivingEntity entity) {
            age++;
        }
    }
}

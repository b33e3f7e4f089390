// Stand-in for Palladium's PackRenderLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.client.util.PerspectiveAwareConditions;
import net.threetag.palladium.logic.context.DataContext;

/** A data-driven layer drawn on entities, with per-entity state. */
public abstract class PackRenderLayer<T extends PackRenderLayer.State> {
    private final PackRenderLayerProperties properties;

    protected PackRenderLayer(PackRenderLayerProperties properties) {
        this.properties = properties;
    }

    /** The properties field of a layer's record codec. */
    public static <L extends PackRenderLayer<?>> RecordCodecBuilder<L, PackRenderLayerProperties> propertiesCodec() {
        return PackRenderLayerProperties.CODEC.forGetter(PackRenderLayer::getProperties);
    }

    public PackRenderLayerProperties getProperties() {
        return properties;
    }

    public abstract PackRenderLayerSerializer<?> getSerializer();

    public abstract T createState(DataContext context);

    public abstract void submit(PoseStack pose, SubmitNodeCollector collector, EntityModel<LivingEntityRenderState> parentModel,
                                LivingEntityRenderState entityState, T state, int light, float partialTick, float limbSwing, float limbSwingAmount);

    /** Draws the layer's part of a first-person arm; nothing unless a layer draws arms. */
    public void submitArm(PoseStack pose, SubmitNodeCollector collector, HumanoidArm arm, ModelPart armPart,
                          AvatarRenderer<?> renderer, T state, int light) {
    }

    /** Whether the layer is drawn for the view, from its properties and its state. */
    public boolean shouldRender(State state, PerspectiveAwareConditions.Perspective perspective) {
        return !state.isMarkedForRemoval() && properties.shows(perspective);
    }

    /** Whether this is the layer, or a compound layer holding it. */
    public boolean isOrContains(PackRenderLayer<?> layer) {
        return this == layer;
    }

    /** A layer's state for one entity: its data context and whether it is going away. */
    public static class State {
        private final PackRenderLayer<?> layer;
        private DataContext context;
        private boolean markedForRemoval;
        /** Ticks since the state was made. */
        public int ticks;

        public State(PackRenderLayer<?> layer, DataContext context) {
            this.layer = layer;
            this.context = context;
        }

        public DataContext getContext() {
            return context;
        }

        /** The layer the state belongs to. */
        protected PackRenderLayer<?> layer() {
            return layer;
        }

        public void tick(LivingEntity entity) {
            ticks++;
        }

        /** Whether the layer's properties show it in the view. */
        public boolean isCachedVisible(PerspectiveAwareConditions.Perspective perspective) {
            return !markedForRemoval && layer.getProperties().shows(perspective);
        }

        public void updateContext(DataContext context) {
            this.context = context;
        }

        /** Reads what the next frame draws from the layer and context. */
        public void extractRenderState(PackRenderLayer<?> layer, DataContext context) {
            this.context = context;
        }

        public boolean isMarkedForRemoval() {
            return markedForRemoval;
        }

        public void markForRemoval() {
            markedForRemoval = true;
        }
    }
}

// Stand-in for Palladium's AfterImageTrailRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.trail;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.ColorValueHolder;

/** Leaves tinted see-through copies of the entity's model behind; the stand-in draws nothing. */
public class AfterImageTrailRenderer extends TrailRenderer<AfterImageTrailRenderer.Data> {
    private final ColorValueHolder color;
    private final float opacity;
    private final boolean glow;
    private final boolean mimicPlayer;
    private final int spacing;
    private final float fadeSpeed;

    public AfterImageTrailRenderer(ColorValueHolder color, float opacity, boolean glow, boolean mimicPlayer, int spacing, float fadeSpeed) {
        this.color = color;
        this.opacity = opacity;
        this.glow = glow;
        this.mimicPlayer = mimicPlayer;
        this.spacing = spacing;
        this.fadeSpeed = fadeSpeed;
    }

    @Override
    public Data createData(Entity entity) {
        return new Data(color.get(DataContext.forEntity(entity)), opacity);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, LivingEntityRenderState state, TrailSegment<Data> segment,
                       int light, float partialTick) {
    }

    /**
     * This stub gives null here, so no kind is registered for it; in Palladium the after-image
     * renderer returns its own serializer, which lets it be read from and written back to JSON.
     */
    @Override
    public TrailRendererSerializer<?> getSerializer() {
        return null;
    }

    /** The colour and opacity a segment was made with. */
    public static class Data {
        private final int color;
        private final float opacity;

        public Data(int color, float opacity) {
            this.color = color;
            this.opacity = opacity;
        }

        public int color() {
            return color;
        }

        public float opacity() {
            return opacity;
        }
    }
}

// Stand-in for Minecraft's HumanoidMobRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Mob;

/** A humanoid mob drawn with a humanoid model. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>> extends LivingEntityRenderer<T, S, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        // Adds no layers; Minecraft's adds head, wings and held-item layers.
        super(context, model, shadowRadius);
    }
}

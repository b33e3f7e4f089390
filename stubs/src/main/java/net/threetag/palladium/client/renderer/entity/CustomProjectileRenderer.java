// Stand-in for Palladium's CustomProjectileRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Draws Palladium's data-driven projectiles. */
public class CustomProjectileRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
    public CustomProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}

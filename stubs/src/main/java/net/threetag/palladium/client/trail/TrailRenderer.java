// Stand-in for Palladium's TrailRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.trail;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;

/** Draws the segments an entity leaves behind while moving; each segment keeps data made for it. */
public abstract class TrailRenderer<T> {
    /** The data a new segment captures from the entity. */
    public abstract T createData(Entity entity);

    public abstract void submit(PoseStack pose, SubmitNodeCollector collector, LivingEntityRenderState state, TrailSegment<T> segment,
                                int light, float partialTick);

    public abstract TrailRendererSerializer<?> getSerializer();
}

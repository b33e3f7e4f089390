// Stand-in for Minecraft's EntityRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Turns an entity into a render state each frame and queues its drawing from that state. */
public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity, S extends net.minecraft.client.renderer.entity.state.EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** A new state filled from the entity for the partial tick. */
    public S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Copies the entity's position, age and visibility into the state. */
    public void extractRenderState(T entity, S state, float partialTick) {
        // Light and outline colour keep their defaults here; Minecraft's extraction fills them as
        // well.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.isInvisible = entity.isInvisible();
        state.shadowRadius = shadowRadius;
        // The name tag shows for a named entity, as listeners of NeoForge's can-render event decide.
        var canRender = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderNameTagEvent.CanRender(entity)).canRender();
        boolean show = canRender == net.minecraft.util.TriState.DEFAULT ? entity.getCustomName() != null : canRender == net.minecraft.util.TriState.TRUE;
        state.nameTag = show ? entity.getDisplayName() : null;
    }

    /** Whether the renderer skips the entity when it is outside the view. */
    protected boolean affectedByCulling(T entity) {
        return true;
    }

    /** Queues the state's drawing; the base renderer draws nothing of its own. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}

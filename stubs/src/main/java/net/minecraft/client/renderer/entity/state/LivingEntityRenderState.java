// Stand-in for Minecraft's LivingEntityRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class LivingEntityRenderState extends net.minecraft.client.renderer.entity.state.EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float deathTime;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1F;
    public boolean hasRedOverlay;
    public boolean isInvisibleToPlayer;
    public final ItemStackRenderState headItem = new ItemStackRenderState();
    /** The kind of skull worn on the head, or null. */
    public Object wornHeadType;

}

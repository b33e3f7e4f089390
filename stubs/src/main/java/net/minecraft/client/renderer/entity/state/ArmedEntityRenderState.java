// Stand-in for Minecraft's ArmedEntityRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;

public class ArmedEntityRenderState extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState {
    public net.minecraft.world.entity.HumanoidArm mainArm = net.minecraft.world.entity.HumanoidArm.RIGHT;
    public ItemStack leftHandItemStack = ItemStack.EMPTY;
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();

}

// Stand-in for Minecraft's ItemModelResolver: only the members Fenvilia uses.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Fills item render states from stacks; the stand-in has no baked item models. */
public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        // The display context and entity are ignored here, unlike Minecraft, which uses them.
        state.clear();
        state.fill(stack.isEmpty(), false);
    }

    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, net.minecraft.world.entity.Entity entity) {
        state.clear();
        state.fill(stack.isEmpty(), false);
    }
}

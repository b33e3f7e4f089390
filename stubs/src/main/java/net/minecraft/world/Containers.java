// Stand-in for Minecraft's Containers: only the members Fenvilia uses.
package net.minecraft.world;

public class Containers {
    /** Drops the stack as item entities at the position, in stacks of at most its maximum size. */
    public static void dropItemStack(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.item.ItemStack stack) {
        while (!stack.isEmpty()) {
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack.split(stack.getMaxStackSize())));
        }
    }
}

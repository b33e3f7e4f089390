// Stand-in for Minecraft's Containers: only the members Fenvilia uses.
package net.minecraft.world;

public class Containers {
    /** Drops every slot of the container at the block position. */
    public static void dropContents(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++)
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(slot));
    }

    /** Drops every stack of the list at the block position. */
    public static void dropContents(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> stacks) {
        for (net.minecraft.world.item.ItemStack stack : stacks) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
    }

    /** Drops the stack as item entities at the position, in stacks of at most its maximum size. */
    public static void dropItemStack(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.item.ItemStack stack) {
        while (!stack.isEmpty()) {
            // Full stacks dropped at the exact point; Minecraft scatters random 10 to 30 item
            // piles with motion.
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack.split(stack.getMaxStackSize())));
        }
    }
}

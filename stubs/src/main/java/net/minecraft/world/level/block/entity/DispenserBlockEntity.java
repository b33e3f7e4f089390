// Stand-in for Minecraft's DispenserBlockEntity: the nine slots of a dispenser.
package net.minecraft.world.level.block.entity;

/** A dispenser's nine slots, opened as a 3x3 menu. */
public class DispenserBlockEntity extends RandomizableContainerBlockEntity {
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items =
            net.minecraft.core.NonNullList.withSize(9, net.minecraft.world.item.ItemStack.EMPTY);

    public DispenserBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Null type, unlike Minecraft, which passes DISPENSER.
        super(null, pos, state);
    }

    /** A filled slot, each as likely as another; -1 when all are empty. */
    public int getRandomSlot(net.minecraft.util.RandomSource random) {
        int chosen = -1, filled = 0;
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty() && random.nextInt(++filled) == 0) chosen = slot;
        }
        return chosen;
    }

    @Override
    protected net.minecraft.network.chat.Component getDefaultName() {
        return net.minecraft.network.chat.Component.translatable("container.dispenser");
    }

    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inventory) {
        return new net.minecraft.world.inventory.DispenserMenu(id, inventory, this);
    }

    @Override
    protected net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getItems() {
        return items;
    }
}

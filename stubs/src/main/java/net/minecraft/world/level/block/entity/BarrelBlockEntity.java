// Stand-in for Minecraft's BarrelBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity extends net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity {
    @Override
    protected net.minecraft.network.chat.Component getDefaultName() {
        return net.minecraft.network.chat.Component.translatable("container.barrel");
    }

    /** A chest's menu of three rows. */
    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id,
            net.minecraft.world.entity.player.Inventory inventory) {
        return net.minecraft.world.inventory.ChestMenu.threeRows(id, inventory, this);
    }
    private net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items = net.minecraft.core.NonNullList.withSize(27, net.minecraft.world.item.ItemStack.EMPTY);

    public BarrelBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Passes no type, so getType() gives null here, unlike Minecraft, where a barrel has the
        // registered barrel type.
        super(null, pos, state);
    }

    @Override
    protected net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getItems() {
        return items;
    }
}

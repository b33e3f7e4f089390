// Stand-in for Minecraft's FurnaceBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

/** The block entity of a furnace-like block. */
public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    @Override
    protected net.minecraft.network.chat.Component getDefaultName() {
        return net.minecraft.network.chat.Component.translatable("container.furnace");
    }

    /** The stand-in has no furnace menu, so none opens. */
    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inventory) {
        return null;
    }
    public FurnaceBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Null type, unlike Minecraft's FURNACE.
        super(null, pos, state);
    }
}

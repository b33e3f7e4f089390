// Stand-in for NeoForge's IContainerFactory: only the members Fenvilia uses.
package net.neoforged.neoforge.network;

@FunctionalInterface
public interface IContainerFactory<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.world.inventory.MenuType.MenuSupplier<T> {
    T create(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf data);

    /** Without extra data. */
    @Override
    default T create(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return create(containerId, inventory, null);
    }
}

// Stand-in for Minecraft's MenuType: only the members Fenvilia uses.
package net.minecraft.world.inventory;

/** A kind of menu, with how a client makes one from its id and the player's inventory. */
public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    /** Makes a menu of this type. */
    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** Makes a menu of this type on the client, reading the extra data the server wrote when it opened the menu. */
    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf data) {
        if (constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> factory) return factory.create(containerId, inventory, data);
        return constructor.create(containerId, inventory);
    }

    /** Makes a menu from its id and the player's inventory. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, net.minecraft.world.entity.player.Inventory inventory);
    }
}

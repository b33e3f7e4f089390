// Stand-in for NeoForge's IMenuTypeExtension: only the members Fenvilia uses.
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension {
    /** A menu type whose client side reads extra data the server sent when it opened the menu. */
    static <T extends net.minecraft.world.inventory.AbstractContainerMenu> net.minecraft.world.inventory.MenuType<T> create(
            net.neoforged.neoforge.network.IContainerFactory<T> factory) {
        return new net.minecraft.world.inventory.MenuType<>(factory);
    }
}

// Stand-in for Minecraft's MenuProvider: only the members Fenvilia uses.
package net.minecraft.world;

public interface MenuProvider extends net.minecraft.world.inventory.MenuConstructor {
    /** The title of the opened menu. */
    net.minecraft.network.chat.Component getDisplayName();

    /** Writes the data the client's menu factory reads when the menu opens; nothing by default. */
    default void writeClientSideData(net.minecraft.world.inventory.AbstractContainerMenu menu,
            net.minecraft.network.RegistryFriendlyByteBuf buffer) {
    }

}

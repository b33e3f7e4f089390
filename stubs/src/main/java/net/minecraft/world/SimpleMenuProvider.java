// Stand-in for Minecraft's SimpleMenuProvider: only the members Fenvilia uses.
package net.minecraft.world;

public class SimpleMenuProvider implements net.minecraft.world.MenuProvider {
    private final net.minecraft.world.inventory.MenuConstructor menuConstructor;
    private final net.minecraft.network.chat.Component title;

    public SimpleMenuProvider(net.minecraft.world.inventory.MenuConstructor menuConstructor,
            net.minecraft.network.chat.Component title) {
        this.menuConstructor = menuConstructor;
        this.title = title;
    }

    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        return title;
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id,
            net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
        return menuConstructor.createMenu(id, inventory, player);
    }

}

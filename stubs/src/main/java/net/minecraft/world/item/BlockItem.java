// Stand-in for Minecraft's BlockItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class BlockItem extends net.minecraft.world.item.Item {
    private final net.minecraft.world.level.block.Block block;

    public BlockItem(net.minecraft.world.level.block.Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public net.minecraft.world.level.block.Block getBlock() {
        return block;
    }

    /** A block's item is named as its block: "block.namespace.path". */
    @Override
    public net.minecraft.network.chat.Component getName(net.minecraft.world.item.ItemStack stack) {
        return block.getName();
    }
}

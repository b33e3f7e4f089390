// Stand-in for NeoForge's DeferredBlock: only the members Fenvilia uses.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/** A block entry of a {@link DeferredRegister.Blocks}. */
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements net.minecraft.world.level.ItemLike {
    protected DeferredBlock(ResourceKey<Block> key) {
        super(key);
    }

    /** The block's item form, or air when it has none. */
    @Override
    public net.minecraft.world.item.Item asItem() {
        return get().asItem();
    }
}

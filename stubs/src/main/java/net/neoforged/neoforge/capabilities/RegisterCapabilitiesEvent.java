// Stand-in for NeoForge's RegisterCapabilitiesEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** Posted on the mod bus so mods can attach capability providers to items and blocks. */
public class RegisterCapabilitiesEvent {
    /** Makes {@code provider} the source of the capability for each of the items. */
    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider,
            ItemLike... items) {
        for (ItemLike item : items) capability.providers.put(item.asItem(), provider);
    }

    /** Whether a provider of the capability is registered for the block. */
    public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
        return capability.providers.containsKey(block);
    }
}

/*
 * The default instance is a complete packed case named from slot 1 of freshly created MARK5 parts;
 * pack returns EMPTY if those parts fail the completeness check.
 */
package net.fenvilia.power.exosuit;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class Mark5SuitcaseItem extends BlockItem {
	public Mark5SuitcaseItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	@Override
	public ItemStack getDefaultInstance() {
		return Mark5Suitcase.pack(SuitParts.create(AssemblyDefinitions.MARK5, "Mark V",
				AssemblyBench.colors(AssemblyDefinitions.MARK5), 14217215,
				List.of()));
	}
}

// Stand-in for Minecraft's SeededContainerLoot (a container item's unrolled loot table): only the members Fenvilia uses.
package net.minecraft.world.item.component;

import net.minecraft.resources.Identifier;

/** The loot table (and seed) a container item will be filled from when placed and opened. */
public record SeededContainerLoot(Identifier lootTable, long seed) {
}

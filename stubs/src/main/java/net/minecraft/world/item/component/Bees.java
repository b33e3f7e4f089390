// Stand-in for Minecraft's Bees (the bees held in a beehive item): only the members Fenvilia uses.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.nbt.CompoundTag;

/** The bees stored in a beehive or nest item, each as its saved entity data. */
public record Bees(List<CompoundTag> bees) {
}

// Stand-in for Minecraft's CustomModelData: only the members Fenvilia uses.
package net.minecraft.world.item.component;

import java.util.List;

/** Values an item model reads to pick or tint its layers. */
public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
}

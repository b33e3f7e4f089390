// Stand-in for Minecraft's ItemInstance: only the members Fenvilia uses.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;

/** What stacks and stack templates share: reading a component. */
public interface ItemInstance {
    /** The component's value, or the fallback when it is absent. */
    <T> T getOrDefault(DataComponentType<? extends T> type, T fallback);
}

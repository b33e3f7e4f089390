// Stand-in for Minecraft's ItemCooldowns (a player's per-item use cooldowns): only the members Fenvilia uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Items a player cannot use again until a tick count has passed. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    /** Whether the stack's item is still cooling down. */
    public boolean isOnCooldown(ItemStack stack) {
        // Unlike Minecraft, nothing adds cooldowns: always false.
        Integer end = endTicks.get(stack.getItem());
        return end != null && end > tickCount;
    }

    /** One tick passes; ended cooldowns are dropped. */
    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}

// Stand-in for Minecraft's SlotDisplayContext: only the members Fenvilia uses.
package net.minecraft.world.item.crafting.display;

import java.util.Map;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

/** Builds the context slot displays resolve against. */
public final class SlotDisplayContext {
    private SlotDisplayContext() {
    }

    public static ContextMap fromLevel(Level level) {
        return new ContextMap(Map.of("level", level));
    }
}

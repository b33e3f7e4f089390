// Stand-in for Minecraft's Brain: only the members Fenvilia uses.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** A mob's memories, by memory kind. */
public class Brain<E extends net.minecraft.world.entity.LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    /** The memory's value (possibly empty), or null when the brain has no such memory. */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemoryInternal(MemoryModuleType<U> type) {
        // Nothing registers memories in this stub, so this always gives null.
        return (Optional<U>) this.memories.get(type);
    }

    /** Forgets the memory's value. */
    public <U> void eraseMemory(MemoryModuleType<U> type) {
        if (this.memories.containsKey(type)) this.memories.put(type, Optional.empty());
    }
}

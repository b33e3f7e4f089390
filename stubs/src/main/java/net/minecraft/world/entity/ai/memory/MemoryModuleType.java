// Stand-in for Minecraft's MemoryModuleType: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.memory;

/** A kind of memory a mob's brain can hold, with its value type. */
public class MemoryModuleType<U> {
    public static final MemoryModuleType<net.minecraft.world.entity.LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<net.minecraft.world.entity.LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("hurt_by_entity");
    public static final MemoryModuleType<java.util.UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
    /** Where the mob walks to; the value's type is not read by Fenvilia. */
    public static final MemoryModuleType<Object> WALK_TARGET = new MemoryModuleType<>("walk_target");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Gives the bare name; Minecraft's gives the namespaced registry key.
        return this.name;
    }
}

// Stand-in for Minecraft's MemoryModuleType: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}

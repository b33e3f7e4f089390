// Stand-in for Minecraft's ValueOutput: only the members Fenvilia uses.
package net.minecraft.world.level.storage;

public interface ValueOutput {
}

// Stand-in for Minecraft's ValueInput: only the members Fenvilia uses.
package net.minecraft.world.level.storage;

public interface ValueInput {
}

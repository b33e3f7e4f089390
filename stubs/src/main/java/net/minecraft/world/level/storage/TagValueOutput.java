// Stand-in for Minecraft's TagValueOutput: only the members Fenvilia uses.
package net.minecraft.world.level.storage;

public class TagValueOutput implements net.minecraft.world.level.storage.ValueOutput {
}

// Stand-in for Minecraft's TagValueInput: only the members Fenvilia uses.
package net.minecraft.world.level.storage;

public class TagValueInput implements net.minecraft.world.level.storage.ValueInput {
}

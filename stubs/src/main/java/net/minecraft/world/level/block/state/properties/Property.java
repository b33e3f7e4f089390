// Stand-in for Minecraft's Property: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
}

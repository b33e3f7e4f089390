// Stand-in for Minecraft's IntegerProperty: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty {
}

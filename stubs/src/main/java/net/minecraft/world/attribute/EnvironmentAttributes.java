// Stand-in for Minecraft's EnvironmentAttributes: only the members Fenvilia uses.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
}

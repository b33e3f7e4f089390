// Stand-in for Minecraft's DefaultAttributes: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
}

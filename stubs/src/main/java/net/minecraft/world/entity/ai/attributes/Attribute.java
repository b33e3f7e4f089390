// Stand-in for Minecraft's Attribute: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}

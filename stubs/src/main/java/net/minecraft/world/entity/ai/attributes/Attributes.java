// Stand-in for Minecraft's Attributes: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}

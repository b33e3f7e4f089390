// Stand-in for Minecraft's AttributeInstance: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}

// Stand-in for Minecraft's PrimedTnt: only the members Fenvilia uses.
package net.minecraft.world.entity.item;

public class PrimedTnt extends net.minecraft.world.entity.Entity {
}

// Stand-in for Minecraft's EntityDimensions: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class EntityDimensions {
}

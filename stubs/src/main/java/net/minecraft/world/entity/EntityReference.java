// Stand-in for Minecraft's EntityReference: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class EntityReference<T> {
}

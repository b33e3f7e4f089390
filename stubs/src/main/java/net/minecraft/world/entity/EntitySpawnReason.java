// Stand-in for Minecraft's EntitySpawnReason: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class EntitySpawnReason {
}

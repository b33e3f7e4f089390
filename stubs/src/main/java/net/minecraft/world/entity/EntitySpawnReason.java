// Stand-in for Minecraft's EntitySpawnReason: only the members Fenvilia uses.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, CHUNK_GENERATION, BREEDING, SPAWN_ITEM_USE, COMMAND, TRIGGERED, LOAD, CONVERSION
}

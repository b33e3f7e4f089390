// Stand-in for Minecraft's EntityDataAccessor: only the members Fenvilia uses.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}

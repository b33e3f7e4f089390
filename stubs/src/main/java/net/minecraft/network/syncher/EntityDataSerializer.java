// Stand-in for Minecraft's EntityDataSerializer: only the members Fenvilia uses.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}

// Stand-in for Minecraft's EntityDataSerializers: only the members Fenvilia uses.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}

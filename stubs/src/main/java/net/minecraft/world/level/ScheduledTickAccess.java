// Stand-in for Minecraft's ScheduledTickAccess: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface ScheduledTickAccess {
}

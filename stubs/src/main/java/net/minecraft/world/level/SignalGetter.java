// Stand-in for Minecraft's SignalGetter: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface SignalGetter extends net.minecraft.world.level.BlockGetter {
}

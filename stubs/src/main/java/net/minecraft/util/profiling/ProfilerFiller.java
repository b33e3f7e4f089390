// Stand-in for Minecraft's ProfilerFiller: only the members Fenvilia uses.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}

// Stand-in for Minecraft's Stats: only the members Fenvilia uses.
package net.minecraft.stats;

public class Stats {
}

// Stand-in for Minecraft's DeltaTracker: only the members Fenvilia uses.
package net.minecraft.client;

public class DeltaTracker {
}

// Stand-in for Minecraft's InteractionResult: only the members Fenvilia uses.
package net.minecraft.world;

public class InteractionResult {
}

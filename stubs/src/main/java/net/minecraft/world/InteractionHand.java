// Stand-in for Minecraft's InteractionHand: only the members Fenvilia uses.
package net.minecraft.world;

public enum InteractionHand {
    ;
}

// Stand-in for Minecraft's BedPart: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

/** Which block of a bed a state is. */
public enum BedPart {
    HEAD, FOOT
}

// Stand-in for Minecraft's ItemUseAnimation: only the members Fenvilia uses.
package net.minecraft.world.item;

/** How an item is held while being used. */
public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH
}

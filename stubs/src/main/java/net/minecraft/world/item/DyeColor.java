// Stand-in for Minecraft's DyeColor: only the members Fenvilia uses.
package net.minecraft.world.item;

/**
 * Here any colour can be made; the game's DyeColor is a fixed enum.
 */
public class DyeColor {
    private final int textureDiffuseColor;

    /** A dye colour of {@code textureDiffuseColor} (0xAARRGGBB). */
    public DyeColor(int textureDiffuseColor) {
        this.textureDiffuseColor = textureDiffuseColor;
    }

    /** The dye's colour as 0xAARRGGBB. */
    public int getTextureDiffuseColor() {
        return textureDiffuseColor;
    }

}

// Stand-in for Minecraft's PlayerSkin: only the members Fenvilia uses.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** A player's skin texture and arm model. */
public record PlayerSkin(Texture body, PlayerModelType model) {
    /** A skin texture asset with the path it is bound under. */
    public record Texture(Identifier id, Identifier texturePath) {
    }
}

// Stand-in for Minecraft's ClientAvatarEntity: only the members Fenvilia uses.
package net.minecraft.client.entity;

import net.minecraft.world.entity.player.PlayerSkin;

/** A client-side avatar: its skin. */
public interface ClientAvatarEntity {
    PlayerSkin getSkin();
}

// Stand-in for Minecraft's SkinManager: only the members Fenvilia uses.
package net.minecraft.client.resources;

import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;

/** Looks skins up by profile; with no skin server every profile gets its default skin. */
public class SkinManager {
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        PlayerSkin skin = DefaultPlayerSkin.get(profile.id());
        return () -> skin;
    }
}

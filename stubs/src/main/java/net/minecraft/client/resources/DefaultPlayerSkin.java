// Stand-in for Minecraft's DefaultPlayerSkin: only the members Fenvilia uses.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skins a player without a downloaded skin gets, picked from the profile id. */
public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        int pick = Math.floorMod(id.hashCode(), NAMES.length * 2);
        boolean slim = pick < NAMES.length;
        String path = "entity/player/" + (slim ? "slim/" : "wide/") + NAMES[pick % NAMES.length];
        return new PlayerSkin(new PlayerSkin.Texture(Identifier.withDefaultNamespace(path),
                Identifier.withDefaultNamespace("textures/" + path + ".png")),
                slim ? PlayerModelType.SLIM : PlayerModelType.WIDE);
    }
}

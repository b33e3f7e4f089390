// Stand-in for Palladium's PlayerSkinFetcher: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.skin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.PlayerModelType;

/**
 * Fetches skins by player name. The stand-in has no skin server, so every fetch ends failed and
 * the model type is the wide default.
 */
public class PlayerSkinFetcher {
    private static final Map<String, PlayerSkinInfo> FETCHED = new HashMap<>();

    /** Starts fetching the name's skin if it was not asked for before. */
    public static void getOrLoadPlayerSkin(String name) {
        FETCHED.computeIfAbsent(name, n -> new PlayerSkinInfo(false, true, null));
    }

    /** Where the fetch for the name stands, or null when it was never started. */
    public static PlayerSkinInfo getLoadedPlayerSkinInfo(String name) {
        return FETCHED.get(name);
    }

    public static PlayerModelType getOrLoadModelType(String name) {
        getOrLoadPlayerSkin(name);
        PlayerSkinInfo info = FETCHED.get(name);
        return info.getSkin() == null ? PlayerModelType.WIDE : info.getSkin().model();
    }
}

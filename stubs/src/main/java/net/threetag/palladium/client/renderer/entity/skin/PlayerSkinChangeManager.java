// Stand-in for Palladium's PlayerSkinChangeManager: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.skin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerSkin;

/** Lets powers change an avatar's skin: providers run by priority, each given the skin so far. */
public class PlayerSkinChangeManager {
    private record Entry(int priority, SkinProvider provider) {}

    private static final List<Entry> PROVIDERS = new ArrayList<>();

    public static void registerSkinProvider(int priority, SkinProvider provider) {
        PROVIDERS.add(new Entry(priority, provider));
        PROVIDERS.sort(Comparator.comparingInt(Entry::priority));
    }

    /** The avatar's skin after every provider, starting from its own. */
    public static PlayerSkin apply(Avatar avatar, PlayerSkin own) {
        PlayerSkin current = own;
        PlayerSkinInfo source = new PlayerSkinInfo(false, false, own);
        for (Entry entry : PROVIDERS) current = entry.provider().apply(avatar, current, source);
        return current;
    }

    /** Changes a skin: gets the avatar, the skin so far and the avatar's own skin. */
    @FunctionalInterface
    public interface SkinProvider {
        PlayerSkin apply(Avatar avatar, PlayerSkin current, PlayerSkinInfo source);
    }
}

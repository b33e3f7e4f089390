// Stand-in for Minecraft's PlayerInfo: only the members Fenvilia uses.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** A tab-list entry: one player known to the client. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}

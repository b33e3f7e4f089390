// Stand-in for Palladium's PlayerSkinInfo: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.skin;

import net.minecraft.world.entity.player.PlayerSkin;

/** Where fetching one player's skin stands: loading, failed, or done with the skin. */
public class PlayerSkinInfo {
    private final boolean loading;
    private final boolean failed;
    private final PlayerSkin skin;

    public PlayerSkinInfo(boolean loading, boolean failed, PlayerSkin skin) {
        this.loading = loading;
        this.failed = failed;
        this.skin = skin;
    }

    public boolean isLoading() { return loading; }
    public boolean hasFailed() { return failed; }
    public PlayerSkin getSkin() { return skin; }
}

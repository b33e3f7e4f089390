// Stand-in for Palladium's PlayerSkinFetcher: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.skin;

public class PlayerSkinFetcher {
}

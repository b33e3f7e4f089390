// Stand-in for Palladium's PlayerSkinChangeManager: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.skin;

public class PlayerSkinChangeManager {
}

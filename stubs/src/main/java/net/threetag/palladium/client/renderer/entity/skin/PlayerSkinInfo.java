// Stand-in for Palladium's PlayerSkinInfo: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.skin;

public class PlayerSkinInfo {
}

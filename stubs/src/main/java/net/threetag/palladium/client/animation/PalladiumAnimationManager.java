// Stand-in for Palladium's PalladiumAnimationManager: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

public class PalladiumAnimationManager {
}

// Stand-in for Palladium's PalladiumAnimationLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

public class PalladiumAnimationLayer {
}

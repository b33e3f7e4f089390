// Stand-in for Palladium's PalladiumAnimationLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

/** The animation layers Palladium stacks on an avatar, lowest first. */
public enum PalladiumAnimationLayer {
    DEFAULT, FLIGHT, OPENABLE, SPECIAL
}

// Stand-in for Palladium's PackAnimationControllerManager: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

public class PackAnimationControllerManager {
}

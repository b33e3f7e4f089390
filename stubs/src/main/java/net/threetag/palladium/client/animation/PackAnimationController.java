// Stand-in for Palladium's PackAnimationController: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

public class PackAnimationController {
}

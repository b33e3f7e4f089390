// Stand-in for Palladium's PackControllerAnimationContainer: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

public class PackControllerAnimationContainer {
}

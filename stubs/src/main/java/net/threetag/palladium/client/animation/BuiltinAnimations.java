// Stand-in for Palladium's BuiltinAnimations: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

public class BuiltinAnimations {
}

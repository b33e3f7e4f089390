// Stand-in for Palladium's ModelAnimationDefinition: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

public class ModelAnimationDefinition {
}

// Stand-in for Palladium's RenderLayerAwareAnimationController: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

public class RenderLayerAwareAnimationController {
}

// Stand-in for Palladium's RenderLayerAwareAnimationController: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

import com.zigythebird.playeranimcore.animation.AnimationController;
import net.minecraft.world.entity.Avatar;

/** Plays the controller its container picks, also animating render-layer and power-model bones. */
public class RenderLayerAwareAnimationController extends AnimationController {
    private final Avatar owner;
    /**
     * The container is never consulted in this stub, unlike Palladium, where it picks the
     * controller played.
     */
    private final PackControllerAnimationContainer container;

    public RenderLayerAwareAnimationController(Avatar owner, PackControllerAnimationContainer container) {
        this.owner = owner;
        this.container = container;
    }

    protected boolean shouldRegisterRenderLayerBones() {
        return true;
    }

    protected boolean shouldRegisterPowerModelBones() {
        return true;
    }
}

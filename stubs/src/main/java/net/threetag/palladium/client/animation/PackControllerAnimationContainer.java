// Stand-in for Palladium's PackControllerAnimationContainer: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

import net.minecraft.world.entity.Avatar;

/** Chooses which pack controller an avatar plays on one animation layer. */
public abstract class PackControllerAnimationContainer {
    private final PalladiumAnimationLayer layer;
    private final Avatar owner;

    protected PackControllerAnimationContainer(PalladiumAnimationLayer layer, Avatar owner) {
        this.layer = layer;
        this.owner = owner;
    }

    public abstract PackAnimationController getAvailableAnimationController(Avatar entity);

    public PalladiumAnimationLayer getLayer() {
        return layer;
    }
}

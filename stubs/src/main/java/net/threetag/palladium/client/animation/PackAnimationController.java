// Stand-in for Palladium's PackAnimationController: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

import net.minecraft.resources.Identifier;

/** A data-pack animation controller, by id. */
public class PackAnimationController {
    private final Identifier id;

    public PackAnimationController(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }
}

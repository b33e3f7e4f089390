// Stand-in for Palladium's PackAnimationControllerManager: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The loaded pack animation controllers by id. */
public class PackAnimationControllerManager {
    public static final PackAnimationControllerManager INSTANCE = new PackAnimationControllerManager();
    private final Map<Identifier, PackAnimationController> controllers = new HashMap<>();

    /** The controller with the id, or null when no pack defines it. */
    public PackAnimationController get(Identifier id) {
        // Nothing ever fills this map here, so get always gives null, unlike Palladium, which
        // returns loaded controllers.
        return controllers.get(id);
    }
}

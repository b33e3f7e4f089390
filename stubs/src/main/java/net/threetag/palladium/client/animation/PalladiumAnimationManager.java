// Stand-in for Palladium's PalladiumAnimationManager: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

import net.minecraft.resources.Identifier;

public class PalladiumAnimationManager {
    public static final Identifier CONTROLLER_FLIGHT = Identifier.fromNamespaceAndPath("palladium", "flight");
    public static final Identifier CONTROLLER_OPENABLE = Identifier.fromNamespaceAndPath("palladium", "openable");
}

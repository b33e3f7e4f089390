// Stand-in for Palladium's TexturedIcon: only the members Fenvilia uses.
package net.threetag.palladium.icon;

import net.minecraft.resources.Identifier;

public class TexturedIcon implements Icon {
    private final Identifier texture;

    /** An icon drawn from a texture. */
    public TexturedIcon(Identifier texture) {
        this.texture = texture;
    }
}

// Stand-in for Palladium's RepeatingTextureBackground: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.background;

import net.minecraft.resources.Identifier;

/** A texture tiled over the whole area. */
public record RepeatingTextureBackground(Identifier texture) implements UiBackground {
    public static final RepeatingTextureBackground RED_WOOL =
            new RepeatingTextureBackground(Identifier.withDefaultNamespace("textures/block/red_wool.png"));
}

// Stand-in for Palladium's UiBackground: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.ui.background;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

/** What fills a UI layout's area behind its widgets. */
public interface UiBackground {
    /** The texture drawn as background. */
    Identifier texture();

    class Codecs {
        public static final Codec<UiBackground> CODEC = Identifier.CODEC.xmap(RepeatingTextureBackground::new, UiBackground::texture);
    }
}

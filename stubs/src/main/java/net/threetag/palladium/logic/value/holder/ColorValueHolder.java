// Stand-in for Palladium's ColorValueHolder: only the members Fenvilia uses.
package net.threetag.palladium.logic.value.holder;

import java.awt.Color;

import net.threetag.palladium.logic.context.DataContext;

/** A colour setting; this one holds a fixed colour. */
public class ColorValueHolder {
    private final Color color;

    public ColorValueHolder(Color color) {
        this.color = color;
    }

    /** The colour for the context, as ARGB. */
    public int get(DataContext context) {
        return color.getRGB();
    }
}

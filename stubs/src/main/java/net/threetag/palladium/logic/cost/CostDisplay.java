// Stand-in for Palladium's CostDisplay: only the members Fenvilia uses.
package net.threetag.palladium.logic.cost;

import net.minecraft.network.chat.Component;
import net.threetag.palladium.icon.Icon;

public class CostDisplay {
    private final Icon icon;
    private final int amount;
    private final Component text;

    /** A cost shown as an icon, an amount and a text. */
    public CostDisplay(Icon icon, int amount, Component text) {
        this.icon = icon;
        this.amount = amount;
        this.text = text;
    }
}

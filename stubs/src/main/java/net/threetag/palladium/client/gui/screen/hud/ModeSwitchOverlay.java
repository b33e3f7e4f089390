// Stand-in for Palladium's ModeSwitchOverlay: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.hud;

import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.ModeSwitchAbility;

/** The popup naming the mode just switched to, shown for a few seconds. */
public class ModeSwitchOverlay {
    private static ModeSwitchAbility.Mode shown;
    private static DataContext context;
    private static long shownAt;

    public static void show(ModeSwitchAbility.Mode mode, DataContext dataContext) {
        shown = mode;
        context = dataContext;
        shownAt = System.currentTimeMillis();
    }
}

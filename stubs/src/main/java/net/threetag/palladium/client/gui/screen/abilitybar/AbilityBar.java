// Stand-in for Palladium's AbilityBar: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.abilitybar;

import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;

/** The HUD bar of the local player's key-bound abilities, one page (list) at a time. */
public class AbilityBar {
    public static final AbilityBar INSTANCE = new AbilityBar();

    /**
     * The page shown, or null when the player has no abilities to show: a page holds the key-bound
     * abilities of one of the local player's powers that are not hidden in the bar, in the power's
     * order, and the bar shows the first power's page that holds any.
     */
    public AbilityList getCurrentList() {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        var handler = player == null ? null : net.threetag.palladium.power.PowerUtil.getPowerHandler(player);
        if (handler == null) return null;
        for (var power : handler.getPowers()) {
            AbilityInstance<?>[] shown = power.getAbilities().values().stream()
                    .filter(ability -> !ability.getAbility().getProperties().isHiddenInBar()
                            && ability.getAbility().getStateManager().getEnablingHandler() instanceof KeyBindEnablingHandler)
                    .toArray(AbilityInstance<?>[]::new);
            if (shown.length > 0) return new AbilityList(shown);
        }
        return null;
    }

    /** One page of the bar. */
    public static class AbilityList {
        private final AbilityInstance<?>[] displayed;

        public AbilityList(AbilityInstance<?>[] displayed) {
            this.displayed = displayed.clone();
        }

        /** The abilities in the slots; an empty slot is null. */
        public AbilityInstance<?>[] getDisplayedAbilities() {
            return displayed.clone();
        }
    }
}

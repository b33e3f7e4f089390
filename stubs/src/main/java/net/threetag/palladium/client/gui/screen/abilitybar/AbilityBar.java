// Stand-in for Palladium's AbilityBar: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.abilitybar;

import net.threetag.palladium.power.ability.AbilityInstance;

/** The HUD bar of the local player's key-bound abilities, one page (list) at a time. */
public class AbilityBar {
    public static final AbilityBar INSTANCE = new AbilityBar();
    private AbilityList currentList;

    /** The page shown, or null when the player has no abilities to show. */
    public AbilityList getCurrentList() {
        return currentList;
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

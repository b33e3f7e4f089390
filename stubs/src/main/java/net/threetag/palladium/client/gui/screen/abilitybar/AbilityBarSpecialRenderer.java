// Stand-in for Palladium's AbilityBarSpecialRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.abilitybar;

public class AbilityBarSpecialRenderer {
}

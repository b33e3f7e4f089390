// Stand-in for Palladium's AbilityBar: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.abilitybar;

public class AbilityBar {
}

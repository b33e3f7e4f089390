// Stand-in for Palladium's ModeSwitchAbilityBarSpecial: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.abilitybar;

public class ModeSwitchAbilityBarSpecial {
}

// Stand-in for Palladium's DualWieldingAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class DualWieldingAbility {
}

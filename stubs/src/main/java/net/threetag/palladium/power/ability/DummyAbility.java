// Stand-in for Palladium's DummyAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class DummyAbility {
}

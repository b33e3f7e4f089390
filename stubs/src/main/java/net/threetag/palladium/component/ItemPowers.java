// Stand-in for Palladium's ItemPowers: only the members Fenvilia uses.
package net.threetag.palladium.component;

public class ItemPowers {
}

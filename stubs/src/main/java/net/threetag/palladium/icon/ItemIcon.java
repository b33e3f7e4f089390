// Stand-in for Palladium's ItemIcon: only the members Fenvilia uses.
package net.threetag.palladium.icon;

public class ItemIcon {
}

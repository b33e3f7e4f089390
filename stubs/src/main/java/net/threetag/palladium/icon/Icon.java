// Stand-in for Palladium's Icon: only the members Fenvilia uses.
package net.threetag.palladium.icon;

public interface Icon {
}

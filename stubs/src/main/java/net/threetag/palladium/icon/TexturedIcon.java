// Stand-in for Palladium's TexturedIcon: only the members Fenvilia uses.
package net.threetag.palladium.icon;

public class TexturedIcon {
}

// Stand-in for Palladium's PowerUtil: only the members Fenvilia uses.
package net.threetag.palladium.power;

public class PowerUtil {
}

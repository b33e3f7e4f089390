// Stand-in for Palladium's PlayerUtil: only the members Fenvilia uses.
package net.threetag.palladium.util;

public class PlayerUtil {
}

// Stand-in for Palladium's EntityUtil: only the members Fenvilia uses.
package net.threetag.palladium.util;

public class EntityUtil {
}

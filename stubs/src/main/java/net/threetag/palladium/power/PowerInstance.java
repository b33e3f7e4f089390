// Stand-in for Palladium's PowerInstance: only the members Fenvilia uses.
package net.threetag.palladium.power;

public class PowerInstance {
}

// Stand-in for Palladium's PowerProvider: only the members Fenvilia uses.
package net.threetag.palladium.power.provider;

public class PowerProvider {
}

// Stand-in for Palladium's PowerCollector: only the members Fenvilia uses.
package net.threetag.palladium.power;

public class PowerCollector {
}

// Stand-in for Palladium's Power: only the members Fenvilia uses.
package net.threetag.palladium.power;

public class Power {
}

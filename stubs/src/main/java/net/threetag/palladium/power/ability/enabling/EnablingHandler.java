// Stand-in for Palladium's EnablingHandler: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.enabling;

public class EnablingHandler {
}

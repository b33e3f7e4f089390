// Stand-in for Palladium's EntitySuperpowerHandler: only the members Fenvilia uses.
package net.threetag.palladium.power.superpower;

public class EntitySuperpowerHandler {
}

// Stand-in for Palladium's EntityPowerHandler: only the members Fenvilia uses.
package net.threetag.palladium.power;

public class EntityPowerHandler {
}

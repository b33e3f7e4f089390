// Stand-in for Palladium's BuyableUnlockingHandler: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.unlocking;

public class BuyableUnlockingHandler {
}

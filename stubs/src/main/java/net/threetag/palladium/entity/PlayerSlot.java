// Stand-in for Palladium's PlayerSlot: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class PlayerSlot {
}

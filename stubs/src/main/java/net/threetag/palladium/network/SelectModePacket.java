// Stand-in for Palladium's SelectModePacket: only the members Fenvilia uses.
package net.threetag.palladium.network;

public class SelectModePacket {
}

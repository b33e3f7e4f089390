// Stand-in for Palladium's EnergyBarUsage: only the members Fenvilia uses.
package net.threetag.palladium.power.energybar;

public class EnergyBarUsage {
}

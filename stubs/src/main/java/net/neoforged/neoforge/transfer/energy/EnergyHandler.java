// Stand-in for NeoForge's EnergyHandler: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.energy;

public interface EnergyHandler {
}

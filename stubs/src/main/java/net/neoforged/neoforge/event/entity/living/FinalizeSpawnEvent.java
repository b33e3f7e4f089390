// Stand-in for NeoForge's FinalizeSpawnEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class FinalizeSpawnEvent {
}

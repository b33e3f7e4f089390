// Stand-in for NeoForge's BabyEntitySpawnEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class BabyEntitySpawnEvent {
}

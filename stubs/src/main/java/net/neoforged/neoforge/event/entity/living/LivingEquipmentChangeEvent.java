// Stand-in for NeoForge's LivingEquipmentChangeEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingEquipmentChangeEvent {
}

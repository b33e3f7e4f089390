// Stand-in for NeoForge's FMLClientSetupEvent: only the members Fenvilia uses.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}

// Stand-in for NeoForge's FMLCommonSetupEvent: only the members Fenvilia uses.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}

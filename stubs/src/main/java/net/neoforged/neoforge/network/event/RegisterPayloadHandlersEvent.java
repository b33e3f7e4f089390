// Stand-in for NeoForge's RegisterPayloadHandlersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.network.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on the mod bus so mods can register their payloads. */
public class RegisterPayloadHandlersEvent {
    private final Map<Identifier, PayloadRegistrar.Registration<?>> registrations = new LinkedHashMap<>();

    /** A registrar for payloads of the given network version. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, registrations);
    }

    /** The payloads registered so far, by id; the connection reads them. */
    public Map<Identifier, PayloadRegistrar.Registration<?>> registrations() {
        return registrations;
    }
}

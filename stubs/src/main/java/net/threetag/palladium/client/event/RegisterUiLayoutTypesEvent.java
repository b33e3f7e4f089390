// Stand-in for Palladium's RegisterUiLayoutTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.threetag.palladium.client.gui.ui.layout.UiLayoutSerializer;

/** Collects the UI layout kinds by id. */
public class RegisterUiLayoutTypesEvent {
    private final Map<Identifier, UiLayoutSerializer<?>> serializers = new HashMap<>();

    public void register(Identifier id, UiLayoutSerializer<?> serializer) {
        serializers.put(id, serializer);
    }
}

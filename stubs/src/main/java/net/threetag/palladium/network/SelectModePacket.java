// Stand-in for Palladium's SelectModePacket: only the members Fenvilia uses.
package net.threetag.palladium.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.power.ability.AbilityReference;

/** Client to server: select the mode with {@code key} on the referenced mode-switch ability. */
public record SelectModePacket(AbilityReference reference, String key) implements CustomPacketPayload {
    public static final Type<SelectModePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("palladium", "select_mode"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

// Stand-in for Minecraft's CustomPacketPayload: only the members Fenvilia uses.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's network message, known by its type. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of a kind of payload. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}

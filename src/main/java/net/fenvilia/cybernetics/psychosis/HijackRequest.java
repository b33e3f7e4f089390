/*
 * Client-to-server network payload that carries a nonce and an ability name for a psychosis
 * hijack. register adds a handler under protocol version "1" that hands each received request to
 * Cyberpsychosis.hijack on the main server thread.
 */
package net.fenvilia.cybernetics.psychosis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HijackRequest(long nonce, String ability) implements CustomPacketPayload {
    public static final Type<HijackRequest> TYPE =
            new Type<>(Identifier.parse("fenvilia:psychosis_hijack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HijackRequest> CODEC = StreamCodec.of(
            (b, v) -> {
                b.writeLong(v.nonce);
                // The ability name is limited to 512 characters on both write and read, so the two
                // sides must keep the same limit.
                b.writeUtf(v.ability, 512);
            },
            b -> new HijackRequest(b.readLong(), b.readUtf(512)));

    @Override public Type<HijackRequest> type() { return TYPE; }

    public static void register(IEventBus bus) {
        bus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1").playToServer(TYPE,
                CODEC, (HijackRequest v, IPayloadContext c) -> c.enqueueWork(() -> {
                    // enqueueWork defers to the server thread; requests whose sender is not a
                    // ServerPlayer are dropped silently.
                    if (c.player() instanceof ServerPlayer sp) Cyberpsychosis.hijack(sp, v);
                })));
    }
}

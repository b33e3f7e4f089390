/*
 * Sends shot feedback from server to client as a custom payload. The server sends Shot with the
 * muzzle, casing port and casing direction. register adds Shot and GunEffects.Effect under one
 * registrar, and each handler queues its receiver on the client's main thread. Receivers default
 * to doing nothing until something replaces them.
 */
package net.fenvilia.weapon;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Client-bound shot feedback payloads; receivers are no-ops until a client handler is installed. */
public final class MinigunEffects {
    /**
     * Each vector is written as three doubles, and read must take them in the order write puts
     * them: muzzle, casing, velocity.
     */
    public record Shot(Vec3 muzzle, Vec3 casing, Vec3 velocity) implements CustomPacketPayload {
        public static final Type<Shot> TYPE = new Type<>(Identifier.parse("fenvilia:m134_owner_shot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Shot> CODEC = StreamCodec.of(
                (b, v) -> { write(b, v.muzzle); write(b, v.casing); write(b, v.velocity); },
                b -> new Shot(read(b), read(b), read(b)));
        public Type<Shot> type() { return TYPE; }
    }

    private static void write(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    private static Vec3 read(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * Mutable hook that receives each decoded Shot on the main thread; the default ignores it.
     */
    public static Consumer<Shot> receiver = s -> {};

    public static void register(IEventBus bus) {
        // Payloads are registered under version "1", and enqueueWork moves each receiver call off
        // the network thread.
        bus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToClient(Shot.TYPE, Shot.CODEC, (v, c) -> c.enqueueWork(() -> receiver.accept(v)))
                .playToClient(GunEffects.Effect.TYPE, GunEffects.Effect.CODEC,
                        (v, c) -> c.enqueueWork(() -> GunEffects.receiver.accept(v))));
    }

    private MinigunEffects() {}
}

// Part of the stand-in host: the single-player connection, carrying each payload between the client and the integrated server through its stream codec.
package launcher.game;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.threetag.palladium.network.AbilityKeyPacket;
import net.threetag.palladium.network.SelectModePacket;

/**
 * The connection of the one player: a payload sent either way is encoded with the stream codec it
 * was registered with when it is sent, and between ticks, on the game's thread, decoded and handed
 * to the handler registered for that direction, with the receiving side's player as the context's
 * player. A payload with no handler for its direction, or whose decoding or handler throws, is
 * reported with its id, and the game goes on. At the end of each tick the server sends the
 * client what changed in the level and the entities it sees ({@link ClientSync}). A dedicated
 * server has no client: payloads sent to the player go nowhere.
 */
public final class Payloads {
    private static final Queue<Runnable> ARRIVING = new ConcurrentLinkedQueue<>();
    private static Map<Identifier, PayloadRegistrar.Registration<?>> registrations = Map.of();
    private static ServerGamePacketListenerImpl server;
    private static boolean client;

    private Payloads() {
    }

    /** Takes the payloads the mods registered, with their codecs and handlers, and Palladium's own. */
    public static void open(RegisterPayloadHandlersEvent event) {
        // Palladium's part: the mode-switch menu's choice, handled on the server.
        event.registrar("palladium").playToServer(SelectModePacket.TYPE, SelectModePacket.STREAM_CODEC, SelectModePacket::handle);
        // And a key press or release of an ability that the client makes itself.
        event.registrar("palladium").playToServer(AbilityKeyPacket.TYPE, AbilityKeyPacket.STREAM_CODEC, AbilityKeyPacket::handle);
        registrations = event.registrations();
    }

    /** Connects the player's server end; {@code withClient} when a client is at the other end (single-player). */
    public static void connect(ServerGamePacketListenerImpl connection, boolean withClient) {
        server = connection;
        client = withClient;
    }

    /** Sends a payload from the client to the server. */
    public static void toServer(CustomPacketPayload payload) {
        if (server != null && client) send(payload, false);
    }

    /** Sends a payload from the server to the player's client, when the player has one here. */
    public static void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (hasClient(player)) send(payload, true);
    }

    /** Whether the player's client is at the other end of the connection (single-player). */
    public static boolean hasClient(ServerPlayer player) {
        return server != null && client && player.getUUID().equals(server.player.getUUID());
    }

    /** A game packet from the client: the server's connection handles it between ticks. */
    public static void handleOnServer(Consumer<ServerGamePacketListenerImpl> handling) {
        if (server != null && client) ARRIVING.add(() -> handling.accept(server));
    }

    /** A game packet from the server to the player's client, which handles the ones the mod reads. */
    public static void toPlayer(ServerPlayer player, Packet<?> packet) {
        if (server == null || !client || !player.getUUID().equals(server.player.getUUID())) return;
        if (packet instanceof ClientboundSetHeldSlotPacket held) ARRIVING.add(() -> Minecraft.getInstance().getConnection().handleSetHeldSlot(held));
        else ClientSync.carry(player, packet);
    }

    /** A game packet the server wrote for the client, as bytes: between ticks the client reads it; a failure is reported with its name. */
    static void toClient(String name, byte[] bytes, Consumer<RegistryFriendlyByteBuf> read) {
        if (server == null || !client) return;
        ARRIVING.add(() -> {
            try {
                read.accept(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), Minecraft.getInstance().player.registryAccess()));
            } catch (RuntimeException e) {
                System.err.println("Packet " + name + " failed while handling it on the client:");
                e.printStackTrace();
            }
        });
    }

    /** At the end of a tick the server sends the player's client what changed (single-player); other block changes go nowhere. */
    static void endTick(net.minecraft.server.MinecraftServer game) {
        if (server != null && client) ClientSync.tick(server.player);
        for (net.minecraft.server.level.ServerLevel level : game.getAllLevels()) level.takeChangedBlocks();
    }

    /** Hands each payload that arrived before this call to its handler, in the order they were sent. */
    public static void deliver() {
        for (int count = ARRIVING.size(); count > 0; count--) ARRIVING.remove().run();
    }

    private static void send(CustomPacketPayload payload, boolean toClient) {
        Identifier id = payload.type().id();
        PayloadRegistrar.Registration<?> registration = registrations.get(id);
        if (registration == null || registration.toClient() != toClient) {
            System.err.println("Payload " + id + " has no handler on the " + side(toClient) + "; it was dropped");
            return;
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.player.registryAccess());
        try {
            encode(registration.codec(), buffer, payload);
        } catch (RuntimeException e) {
            report(id, "encoding it for the " + side(toClient), e);
            return;
        }
        ARRIVING.add(() -> receive(registration, buffer, toClient));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               RegistryFriendlyByteBuf buffer, CustomPacketPayload payload) {
        codec.encode(buffer, (T) payload);
    }

    private static <T extends CustomPacketPayload> void receive(PayloadRegistrar.Registration<T> registration,
                                                                RegistryFriendlyByteBuf buffer, boolean toClient) {
        Player player = toClient ? Minecraft.getInstance().player : server.player;
        try {
            T payload = registration.codec().decode(buffer);
            registration.handler().handle(payload, new Context(player, toClient));
        } catch (RuntimeException e) {
            report(registration.type().id(), "handling it on the " + side(toClient), e);
        }
    }

    private static String side(boolean toClient) {
        return toClient ? "client" : "server";
    }

    private static void report(Identifier id, String doing, RuntimeException e) {
        System.err.println("Payload " + id + " failed while " + doing + ":");
        e.printStackTrace();
    }

    /** What a handler knows: the receiving side's player; work it enqueues runs at once, already on the game's thread. */
    private record Context(Player player, boolean onClient) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (onClient) toServer(payload);
            else toPlayer(server.player, payload);
        }
    }
}

// Stand-in for Palladium's packet of an ability key pressed or released on the client.
package net.threetag.palladium.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;

/** Client to server: the key of the referenced ability went down ({@code pressed}) or up. */
public record AbilityKeyPacket(AbilityReference reference, boolean pressed) implements CustomPacketPayload {
    public static final Type<AbilityKeyPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("palladium", "ability_key"));
    /** The reference as its text, then whether the key went down. */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityKeyPacket> STREAM_CODEC = StreamCodec.of((buffer, packet) -> {
        buffer.writeUtf(packet.reference.toString());
        buffer.writeBoolean(packet.pressed);
    }, buffer -> new AbilityKeyPacket(AbilityReference.parse(buffer.readUtf()), buffer.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** On the server: the sender's key bind handler hears the press or release, where it takes input now. */
    public static void handle(AbilityKeyPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof LivingEntity entity)) return;
        AbilityInstance<?> ability = packet.reference.getInstance(entity);
        if (ability == null || !(ability.getAbility().getStateManager().getEnablingHandler() instanceof KeyBindEnablingHandler handler)
                || !handler.acceptsInput(entity, ability)) return;
        if (packet.pressed) handler.onKeyPressed(entity, ability);
        else handler.onKeyReleased(entity, ability);
    }
}

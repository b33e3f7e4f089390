// Stand-in for Palladium's SelectModePacket: only the members Fenvilia uses.
package net.threetag.palladium.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.ModeSwitchAbility;

/** Client to server: select the mode with {@code key} on the referenced mode-switch ability. */
public record SelectModePacket(AbilityReference reference, String key) implements CustomPacketPayload {
    public static final Type<SelectModePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("palladium", "select_mode"));
    /** The reference as its text, then the mode key. */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectModePacket> STREAM_CODEC = StreamCodec.of((buffer, packet) -> {
        buffer.writeUtf(packet.reference.toString());
        buffer.writeUtf(packet.key);
    }, buffer -> new SelectModePacket(AbilityReference.parse(buffer.readUtf()), buffer.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** On the server: switches the sender's ability to the mode, if the sender has it unlocked. */
    public static void handle(SelectModePacket packet, IPayloadContext context) {
        if (!(context.player() instanceof LivingEntity entity)) return;
        AbilityInstance<?> ability = packet.reference.getInstance(entity);
        if (ability != null && ability.isUnlocked()) ModeSwitchAbility.setMode(entity, ability, packet.key);
    }
}

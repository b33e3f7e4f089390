// Stand-in for Minecraft's ClientboundSetEquipmentPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Shows clients what an entity wears and holds. */
public class ClientboundSetEquipmentPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    /** Writes the entity id, then each slot with its stack. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEquipmentPacket> STREAM_CODEC = StreamCodec.of((buffer, packet) -> {
        buffer.writeVarInt(packet.entity);
        // This stub writes a VarInt slot count; Minecraft writes none, setting each slot byte's
        // top bit while more slots follow.
        buffer.writeVarInt(packet.slots.size());
        for (Pair<EquipmentSlot, ItemStack> slot : packet.slots) {
            buffer.writeEnum(slot.getFirst());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, slot.getSecond());
        }
    }, buffer -> {
        int entity = buffer.readVarInt();
        int count = buffer.readVarInt();
        List<Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>();
        for (int i = 0; i < count; i++)
            slots.add(Pair.of(buffer.readEnum(EquipmentSlot.class), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));
        return new ClientboundSetEquipmentPacket(entity, slots);
    });

    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public List<Pair<EquipmentSlot, ItemStack>> getSlots() { return slots; }
    public int getEntity() { return entity; }

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        this.slots = List.copyOf(slots);
    }
}

// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    private static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.FriendlyByteBuf, net.minecraft.nbt.CompoundTag> TAG_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.fromCodec(net.minecraft.nbt.CompoundTag.CODEC);
    /** Writes the position, the type's registry name and the data. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ClientboundBlockEntityDataPacket> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buffer, packet) -> {
                buffer.writeBlockPos(packet.pos);
                buffer.writeIdentifier(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(packet.type));
                // The tag goes as JSON text from CompoundTag's codec here, whereas the game writes
                // it as binary NBT.
                TAG_CODEC.encode(buffer, packet.tag);
            }, buffer -> new ClientboundBlockEntityDataPacket(buffer.readBlockPos(),
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(buffer.readIdentifier()), TAG_CODEC.decode(buffer)));

    private final net.minecraft.core.BlockPos pos;
    private final net.minecraft.world.level.block.entity.BlockEntityType<?> type;
    private final net.minecraft.nbt.CompoundTag tag;

    private ClientboundBlockEntityDataPacket(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.nbt.CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    /** The packet carrying the block entity's update tag. */
    public static ClientboundBlockEntityDataPacket create(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        // A block entity with no level gets null registries here, whereas the game needs the level
        // to get them.
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType(),
                blockEntity.getUpdateTag(blockEntity.getLevel() == null ? null : blockEntity.getLevel().registryAccess()));
    }

    public net.minecraft.core.BlockPos getPos() {
        return pos;
    }

    public net.minecraft.world.level.block.entity.BlockEntityType<?> getType() {
        return type;
    }

    public net.minecraft.nbt.CompoundTag getTag() {
        return tag;
    }
}

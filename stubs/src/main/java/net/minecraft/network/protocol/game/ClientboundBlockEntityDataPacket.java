// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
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
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType(), blockEntity.getUpdateTag(null));
    }

    public net.minecraft.core.BlockPos getPos() {
        return pos;
    }
}

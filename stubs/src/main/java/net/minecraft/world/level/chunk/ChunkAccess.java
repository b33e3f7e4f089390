// Stand-in for Minecraft's ChunkAccess: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

public class ChunkAccess implements net.minecraft.world.level.BlockGetter, net.neoforged.neoforge.attachment.IAttachmentHolder {
}

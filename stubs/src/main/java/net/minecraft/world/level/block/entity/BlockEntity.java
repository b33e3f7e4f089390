// Stand-in for Minecraft's BlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class BlockEntity implements net.neoforged.neoforge.attachment.IAttachmentHolder {
}

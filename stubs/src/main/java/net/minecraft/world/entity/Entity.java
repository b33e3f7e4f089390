// Stand-in for Minecraft's Entity: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Entity implements net.neoforged.neoforge.attachment.IAttachmentHolder {
    public static class RemovalReason {
    }
}

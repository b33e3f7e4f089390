// Stand-in for Minecraft's ClientAvatarEntity: only the members Fenvilia uses.
package net.minecraft.client.entity;

public interface ClientAvatarEntity {
}

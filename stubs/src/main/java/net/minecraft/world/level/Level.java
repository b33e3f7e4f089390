// Stand-in for Minecraft's Level: only the members Fenvilia uses.
package net.minecraft.world.level;

public class Level implements net.minecraft.world.level.LevelReader, net.minecraft.world.level.ScheduledTickAccess, net.neoforged.neoforge.attachment.IAttachmentHolder {
    public static class ExplosionInteraction {
    }
}

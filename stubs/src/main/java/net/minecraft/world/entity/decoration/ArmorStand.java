// Stand-in for Minecraft's ArmorStand: only the members Fenvilia uses.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
    public ArmorStand(net.minecraft.world.entity.EntityType<? extends ArmorStand> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** An armor stand at the position. */
    public ArmorStand(net.minecraft.world.level.Level level, double x, double y, double z) {
        this(net.minecraft.world.entity.EntityType.ARMOR_STAND, level);
        this.setPos(x, y, z);
    }
}

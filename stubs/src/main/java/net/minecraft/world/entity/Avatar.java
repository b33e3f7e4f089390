// Stand-in for Minecraft's Avatar: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Avatar extends net.minecraft.world.entity.LivingEntity {
    /** For stand-in subclasses built without a type or level. */
    protected Avatar() {
    }

    protected Avatar(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}

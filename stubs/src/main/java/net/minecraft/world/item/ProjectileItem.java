// Stand-in for Minecraft's ProjectileItem: only the members Fenvilia uses.
package net.minecraft.world.item;

/** An item that a dispenser shoots as a projectile. */
public interface ProjectileItem {
    /** The projectile a dispenser facing {@code direction} shoots from {@code pos} for one of {@code stack}. */
    net.minecraft.world.entity.projectile.Projectile asProjectile(net.minecraft.world.level.Level level, net.minecraft.core.Position pos,
            ItemStack stack, net.minecraft.core.Direction direction);
}

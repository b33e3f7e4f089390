// Stand-in for Minecraft's Arrow: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.arrow;

/**
 * Carries no potion effects, unlike Minecraft's tipped arrows.
 */
public class Arrow extends net.minecraft.world.entity.projectile.arrow.AbstractArrow {
    /** An arrow shot by {@code owner}. */
    public Arrow(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.item.ItemStack pickupItemStack, net.minecraft.world.item.ItemStack firedFromWeapon) {
        super(net.minecraft.world.entity.EntityType.ARROW, owner, level, pickupItemStack, firedFromWeapon);
    }

    /** An arrow with no shooter at a point, as a dispenser shoots it. */
    public Arrow(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.item.ItemStack pickupItemStack, net.minecraft.world.item.ItemStack firedFromWeapon) {
        super(net.minecraft.world.entity.EntityType.ARROW, x, y, z, level, pickupItemStack, firedFromWeapon);
    }

}

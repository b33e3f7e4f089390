// Stand-in for Minecraft's CrossbowItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    /** Whether the crossbow holds loaded projectiles. */
    public static boolean isCharged(ItemStack stack) {
        net.minecraft.world.item.component.ChargedProjectiles charged = stack.get(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES);
        return charged != null && !charged.isEmpty();
    }

    /** Ticks a full draw of the crossbow takes: 25 (the stand-in knows no quick charge). */
    public static int getChargeDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity shooter) {
        return 25;
    }
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}

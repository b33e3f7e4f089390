// Stand-in for NeoForge's LivingGetProjectileEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingGetProjectileEvent {
    private final net.minecraft.world.entity.LivingEntity entity;

    private final net.minecraft.world.item.ItemStack projectileWeaponItemStack;

    private net.minecraft.world.item.ItemStack projectileItemStack;

    /** {@code entity} looks for ammunition for {@code weapon}; {@code projectile} is what it found so far. */
    public LivingGetProjectileEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack weapon, net.minecraft.world.item.ItemStack projectile) {
        this.entity = entity;
        this.projectileWeaponItemStack = weapon;
        this.projectileItemStack = projectile;
    }

    public net.minecraft.world.entity.LivingEntity getEntity() {
        return entity;
    }

    public net.minecraft.world.item.ItemStack getProjectileWeaponItemStack() {
        return projectileWeaponItemStack;
    }

    public net.minecraft.world.item.ItemStack getProjectileItemStack() {
        return projectileItemStack;
    }

    public void setProjectileItemStack(net.minecraft.world.item.ItemStack stack) {
        this.projectileItemStack = stack;
    }

}

// Stand-in for Minecraft's BowItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class BowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    /** How drawn the bow is after {@code ticks} of use: rising to full (1) at 20 ticks. */
    public static float getPowerForTime(int ticks) {
        float seconds = ticks / 20.0F;
        float power = (seconds * seconds + seconds * 2.0F) / 3.0F;
        return Math.min(power, 1.0F);
    }
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}

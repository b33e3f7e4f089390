// Stand-in for Minecraft's FoodProperties: only the members Fenvilia uses.
package net.minecraft.world.food;

public class FoodProperties {
    private final int nutrition;
    private final float saturation;
    private final boolean canAlwaysEat;

    public FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.canAlwaysEat = canAlwaysEat;
    }

    /** Hunger points restored. */
    public int nutrition() {
        return nutrition;
    }

    public float saturation() {
        return saturation;
    }

    public boolean canAlwaysEat() {
        return canAlwaysEat;
    }
}

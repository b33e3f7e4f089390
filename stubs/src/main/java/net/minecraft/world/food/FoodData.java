// Stand-in for Minecraft's FoodData: only the members Fenvilia uses.
package net.minecraft.world.food;

/** A player's hunger: food level 0 to 20 and saturation up to the food level. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    /** Adds food and saturation; food is capped at 20 and saturation at the food level. */
    public void eat(int food, float saturation) {
        foodLevel = Math.clamp(foodLevel + food, 0, 20);
        saturationLevel = Math.clamp(saturationLevel + saturation, 0.0F, foodLevel);
    }
}

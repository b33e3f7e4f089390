// Stand-in for Minecraft's FoodData: only the members Fenvilia uses.
package net.minecraft.world.food;

/** A player's hunger: food level 0 to 20, saturation up to the food level, and exhaustion. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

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

    /** Adds exhaustion, at most 40 in all. */
    public void addExhaustion(float exhaustion) {
        exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F);
    }

    /**
     * One tick with the player: each 4 of exhaustion is taken off and uses up a saturation point,
     * or a food point once saturation is gone.
     */
    public void tick() {
        // Drains all exhaustion above 4 at once and never heals or starves; Minecraft takes off
        // one 4 per tick and does both.
        while (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }

    /** Saves the food level, saturation and exhaustion into the player's data. */
    public void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        output.putInt("foodLevel", foodLevel);
        output.putFloat("foodSaturationLevel", saturationLevel);
        output.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}

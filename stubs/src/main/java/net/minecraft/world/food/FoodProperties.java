// Stand-in for Minecraft's FoodProperties: only the members Fenvilia uses.
package net.minecraft.world.food;

public class FoodProperties {
    /** As a stack saves it and {@code /give} reads it: nutrition, saturation and, optionally, can_always_eat. */
    public static final com.mojang.serialization.Codec<FoodProperties> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            com.mojang.serialization.Codec.INT.fieldOf("nutrition").forGetter(FoodProperties::nutrition),
            com.mojang.serialization.Codec.FLOAT.fieldOf("saturation").forGetter(FoodProperties::saturation),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("can_always_eat", false).forGetter(FoodProperties::canAlwaysEat)).apply(i, FoodProperties::new));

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

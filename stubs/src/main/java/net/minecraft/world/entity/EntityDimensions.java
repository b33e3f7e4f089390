// Stand-in for Minecraft's EntityDimensions: only the members Fenvilia uses.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight) {
    /** Dimensions whose eyes sit at 85% of the height. */
    public EntityDimensions(float width, float height) {
        this(width, height, height * 0.85F);
    }

    /** These dimensions with the eyes at {@code eyeHeight}. */
    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(this.width, this.height, eyeHeight);
    }

    /** These dimensions scaled evenly. */
    public EntityDimensions scale(float factor) {
        return scale(factor, factor);
    }

    /** These dimensions with the width and height scaled. */
    public EntityDimensions scale(float widthFactor, float heightFactor) {
        // Always scales here; the game leaves fixed dimensions as they are.
        return new EntityDimensions(this.width * widthFactor, this.height * heightFactor, this.eyeHeight * heightFactor);
    }

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height);
    }
}

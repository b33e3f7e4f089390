// Stand-in for Minecraft's Vec2: only the members Fenvilia uses.
package net.minecraft.world.phys;

public class Vec2 {
    /** This vector times {@code factor}. */
    public Vec2 scale(float factor) {
        return new Vec2(x * factor, y * factor);
    }

    /** The squared length. */
    public float lengthSquared() {
        return x * x + y * y;
    }
    public static final Vec2 ZERO = new Vec2(0F, 0F);
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

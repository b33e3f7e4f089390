// Stand-in for Minecraft's HitResult: only the members Fenvilia uses.
package net.minecraft.world.phys;

/** Where a ray or projectile hit: a block, an entity or nothing. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}

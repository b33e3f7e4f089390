// Stand-in for Palladium's TrailSegment: only the members Fenvilia uses.
package net.threetag.palladium.client.trail;

import net.minecraft.world.phys.Vec3;

/** One left-behind copy of the entity: where, how old, and its renderer's data. */
public class TrailSegment<T> {
    private final Vec3 position;
    private final T data;
    private int age;

    public TrailSegment(Vec3 position, T data) {
        this.position = position;
        this.data = data;
    }

    public Vec3 position() {
        return position;
    }

    public T data() {
        return data;
    }

    public int age() {
        return age;
    }

    public void tick() {
        age++;
    }
}

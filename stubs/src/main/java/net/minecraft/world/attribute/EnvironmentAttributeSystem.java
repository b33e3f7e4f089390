// Stand-in for Minecraft's EnvironmentAttributeSystem: only the members Fenvilia uses.
package net.minecraft.world.attribute;

/** Reads environment values of one level. */
public class EnvironmentAttributeSystem {
    private final net.minecraft.world.level.Level level;

    public EnvironmentAttributeSystem(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    /** Drops values cached for this tick; the stand-in reads every value fresh, so nothing is cached. */
    public void invalidateTickCache() {
    }

    /** The attribute's value at the position. */
    public <T> T getValue(EnvironmentAttribute<T> attribute, net.minecraft.world.phys.Vec3 position) {
        return attribute.valueAt(this.level, position);
    }
}

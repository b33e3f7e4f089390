// Stand-in for Minecraft's EnvironmentAttribute: only the members Fenvilia uses.
package net.minecraft.world.attribute;

/** One environment value: what it is in a level at a position. */
@FunctionalInterface
public interface EnvironmentAttribute<T> {
    T valueAt(net.minecraft.world.level.Level level, net.minecraft.world.phys.Vec3 position);
}

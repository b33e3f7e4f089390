// Stand-in for Minecraft's EnvironmentAttributes: only the members Fenvilia uses.
package net.minecraft.world.attribute;

/** Values of the environment that depend on where and when they are read. */
public class EnvironmentAttributes {
    /** The moon phase of the level's current day. */
    public static final EnvironmentAttribute<net.minecraft.world.level.MoonPhase> MOON_PHASE =
            (level, position) -> net.minecraft.world.level.MoonPhase.ofDay(level.getGameTime() / 24000L);
}

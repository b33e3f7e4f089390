// Stand-in for Minecraft's DimensionType: only the members Fenvilia uses.
package net.minecraft.world.level.dimension;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

/** The rules of a kind of dimension; here only the world clock its time follows by default. */
public record DimensionType(Optional<Holder<WorldClock>> defaultClock) {
}

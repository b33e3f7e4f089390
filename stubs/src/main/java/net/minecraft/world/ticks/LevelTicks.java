// Stand-in for Minecraft's LevelTicks: only the members Fenvilia uses.
package net.minecraft.world.ticks;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** The scheduled ticks of a level, kept by its loaded chunks. */
public class LevelTicks<T> {
    private final Function<BlockPos, LevelChunkTicks<T>> containerAt;

    /** {@code containerAt} gives the ticks of the loaded chunk holding a position, or null. */
    public LevelTicks(Function<BlockPos, LevelChunkTicks<T>> containerAt) {
        this.containerAt = containerAt;
    }

    /** Drops every scheduled tick inside the box. */
    public void clearArea(BoundingBox box) {
        for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++)
            for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
                LevelChunkTicks<T> ticks = containerAt.apply(new BlockPos(x << 4, 0, z << 4));
                if (ticks != null) ticks.removeIf(tick -> box.isInside(tick.pos()));
            }
    }
}

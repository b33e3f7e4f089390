// Stand-in for Minecraft's SavedTick: only the members Fenvilia uses.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A pending tick as saved: due {@code delay} ticks after it is loaded again. */
public record SavedTick<T>(T type, BlockPos pos, int delay, TickPriority priority) {
    /**
     * Saves a tick as its type ("i"), position ("x", "y", "z"), delay ("t") and priority ("p",
     * from -3 for the most urgent to 3).
     */
    public static <T> com.mojang.serialization.Codec<SavedTick<T>> codec(com.mojang.serialization.Codec<T> typeCodec) {
        return com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                typeCodec.fieldOf("i").forGetter((SavedTick<T> t) -> t.type()),
                com.mojang.serialization.Codec.INT.fieldOf("x").forGetter((SavedTick<T> t) -> t.pos().getX()),
                com.mojang.serialization.Codec.INT.fieldOf("y").forGetter((SavedTick<T> t) -> t.pos().getY()),
                com.mojang.serialization.Codec.INT.fieldOf("z").forGetter((SavedTick<T> t) -> t.pos().getZ()),
                com.mojang.serialization.Codec.INT.fieldOf("t").forGetter((SavedTick<T> t) -> t.delay()),
                com.mojang.serialization.Codec.intRange(-3, 3).fieldOf("p").forGetter((SavedTick<T> t) -> t.priority().ordinal() - 3)
        ).apply(i, (type, x, y, z, delay, priority) ->
                new SavedTick<>(type, new BlockPos(x, y, z), delay, TickPriority.values()[priority + 3])));
    }
}

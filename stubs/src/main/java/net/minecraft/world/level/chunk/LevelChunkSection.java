// Stand-in for Minecraft's LevelChunkSection: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The 16x16x16 block states of one section of a chunk: one state for the whole section until a
 * block differs from it, then an array of 4096.
 */
public class LevelChunkSection {
    private static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.FriendlyByteBuf, BlockState> STATE_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.fromCodec(BlockState.CODEC);

    /** The state of every block while {@link #states} is null. */
    private BlockState uniform;

    private BlockState[] states;

    /** A section of air. */
    public LevelChunkSection() {
        this(Blocks.AIR.defaultBlockState());
    }

    /** A section filled with {@code state}. */
    public LevelChunkSection(BlockState state) {
        this.uniform = state;
    }

    /** Whether any block in the section takes random ticks. */
    public boolean isRandomlyTickingBlocks() {
        return maybeHas(BlockState::isRandomlyTicking);
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    /** Whether every block of the section is air. */
    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    /** The state at section-local coordinates (0 to 15 each). */
    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? uniform : states[index(x, y, z)];
    }

    public void setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state == uniform) return;
            states = new BlockState[4096];
            java.util.Arrays.fill(states, uniform);
        }
        states[index(x, y, z)] = state;
    }

    /** Whether any state in the section may pass {@code test}. */
    public boolean maybeHas(Predicate<BlockState> test) {
        if (states == null) return test.test(uniform);
        for (BlockState state : states) if (test.test(state)) return true;
        return false;
    }

    /** Writes the section as sent: its palette of states, then each block's index in it (none for one state). */
    public void write(net.minecraft.network.FriendlyByteBuf buffer) {
        java.util.Map<BlockState, Integer> palette = new java.util.LinkedHashMap<>();
        if (states == null) palette.put(uniform, 0);
        else for (BlockState state : states) palette.putIfAbsent(state, palette.size());
        buffer.writeVarInt(palette.size());
        for (BlockState state : palette.keySet()) STATE_CODEC.encode(buffer, state);
        if (states != null) for (BlockState state : states) buffer.writeVarInt(palette.get(state));
    }

    /** Replaces the section's blocks with those {@link #write} wrote. */
    public void read(net.minecraft.network.FriendlyByteBuf buffer) {
        BlockState[] palette = new BlockState[buffer.readVarInt()];
        for (int i = 0; i < palette.length; i++) palette[i] = STATE_CODEC.decode(buffer);
        uniform = palette[0];
        states = null;
        if (palette.length == 1) return;
        states = new BlockState[4096];
        for (int i = 0; i < states.length; i++) states[i] = palette[buffer.readVarInt()];
    }
}

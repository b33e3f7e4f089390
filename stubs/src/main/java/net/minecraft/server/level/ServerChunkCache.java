// Stand-in for Minecraft's ServerChunkCache: only the members Fenvilia uses.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks of a server level. */
public class ServerChunkCache {
    /** The generator of the level's terrain: the overworld, a flat world, is plains everywhere; the other levels have no biome. */
    private net.minecraft.world.level.chunk.ChunkGenerator generator;
    /** Where the level's structures may start: every registered structure set. */
    private net.minecraft.world.level.chunk.ChunkGeneratorStructureState generatorState = new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(
            net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.STRUCTURE_SET).listElements().<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>>map(set -> set).toList());
    private final net.minecraft.world.level.levelgen.RandomState randomState = new net.minecraft.world.level.levelgen.RandomState();

    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() {
        return generator;
    }

    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    public net.minecraft.world.level.levelgen.RandomState randomState() {
        return randomState;
    }

    /** Loads the chunk (every chunk of the stand-in is fully generated once loaded); from another thread, on the server's next run of its tasks. */
    public java.util.concurrent.CompletableFuture<ChunkResult<net.minecraft.world.level.chunk.ChunkAccess>> getChunkFuture(int x, int z,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        if (!level.getServer().isSameThread())
            return java.util.concurrent.CompletableFuture.supplyAsync(() -> getChunkFuture(x, z, status, load), level.getServer()::execute).thenCompose(f -> f);
        net.minecraft.world.level.chunk.ChunkAccess chunk = load ? level.getChunk(x, z) : getChunkNow(x, z);
        return java.util.concurrent.CompletableFuture.completedFuture(chunk == null ? ChunkResult.error("Chunk not loaded") : ChunkResult.of(chunk));
    }

    /** Held tickets per chunk: each ticket type with its count. */
    private final java.util.Map<net.minecraft.world.level.ChunkPos, java.util.Map<TicketType, Integer>> tickets = new java.util.HashMap<>();

    /** Whether the chunk at chunk coordinates x, z is loaded. */
    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }

    /** Holds the chunks within {@code radius} of {@code pos} loaded under a ticket of {@code type}. */
    public void addTicketWithRadius(TicketType type, net.minecraft.world.level.ChunkPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) level.getChunk(pos.x + dx, pos.z + dz);
        tickets.computeIfAbsent(pos, key -> new java.util.HashMap<>()).merge(type, 1, Integer::sum);
    }

    /** Releases one ticket of {@code type} at {@code pos}. */
    public void removeTicketWithRadius(TicketType type, net.minecraft.world.level.ChunkPos pos, int radius) {
        // Releasing the last ticket unloads nothing here, unlike Minecraft, where a chunk no
        // ticket holds gets unloaded.
        java.util.Map<TicketType, Integer> held = tickets.get(pos);
        if (held == null) return;
        held.computeIfPresent(type, (key, count) -> count > 1 ? count - 1 : null);
        if (held.isEmpty()) tickets.remove(pos);
    }

    /** How many chunks around each player's chunk are kept loaded: the game's default view distance. */
    private static final int VIEW_DISTANCE = 10;

    /** Loads the chunks within the view distance of each player in the level, as the game's player tickets keep them. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) {
        for (ServerPlayer player : level.players()) {
            net.minecraft.world.level.ChunkPos center = net.minecraft.world.level.ChunkPos.containing(player.blockPosition());
            // Fixed at 10 here, while Minecraft takes the distance from the server's view-distance
            // setting.
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++)
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) level.getChunk(center.x + dx, center.z + dz);
        }
    }

    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.generator = new net.minecraft.world.level.chunk.ChunkGenerator(new net.minecraft.world.level.biome.BiomeSource(level.dimension() != ServerLevel.OVERWORLD ? java.util.List.of()
                : net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.BIOME).get(net.minecraft.resources.Identifier.withDefaultNamespace("plains")).stream().<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>>map(biome -> biome).toList()));
    }

    /** The chunk at chunk coordinates x, z if it is loaded, without loading it; else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.hasChunkAt(new BlockPos(x << 4, 0, z << 4)) ? level.getChunk(x, z) : null;
    }
}

// Stand-in for Minecraft's ServerLevel: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level {
    /** Whether players may hurt each other here; off in the stand-in, which grants no PvP by itself. */
    private boolean pvpAllowed;

    public boolean isPvpAllowed() {
        return pvpAllowed;
    }

    /** The scheduled block ticks of the loaded chunks. */
    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> getBlockTicks() {
        return new net.minecraft.world.ticks.LevelTicks<>(pos -> hasChunkAt(pos) ? getChunkAt(pos).getBlockTicks() : null);
    }

    /** The scheduled fluid ticks of the loaded chunks. */
    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> getFluidTicks() {
        return new net.minecraft.world.ticks.LevelTicks<>(pos -> hasChunkAt(pos) ? getChunkAt(pos).getFluidTicks() : null);
    }

    /** Whether the entities of the chunk (packed chunk position) are loaded: they are kept while the chunk is. */
    public boolean areEntitiesLoaded(long chunkPos) {
        return getChunkSource().hasChunk(net.minecraft.world.level.ChunkPos.getX(chunkPos), net.minecraft.world.level.ChunkPos.getZ(chunkPos));
    }

    /**
     * One game tick of the level: the clock moves on, then every block and fluid tick now due runs,
     * earliest first within each chunk, then each 16-block section gets 3 random ticks.
     */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft) {
        tickTime();
        chunkSource.tick(hasTimeLeft, true);
        updateTracking();
        long now = getGameTime();
        for (net.minecraft.world.level.chunk.LevelChunk chunk : loadedChunks()) {
            for (net.minecraft.world.ticks.ScheduledTick<net.minecraft.world.level.block.Block> due : chunk.getBlockTicks().drainDue(now)) {
                tickBlock(due.pos(), due.type());
            }
            for (net.minecraft.world.ticks.ScheduledTick<net.minecraft.world.level.material.Fluid> due : chunk.getFluidTicks().drainDue(now)) {
                tickFluid(due.pos(), due.type());
            }
            for (int section = 0; section < chunk.getSectionsCount(); section++) {
                int baseY = chunk.getSectionYFromSectionIndex(section) << 4;
                // Always 3, the randomTickSpeed rule's default, while Minecraft reads the rule;
                // random fluid ticks are skipped too.
                for (int i = 0; i < 3; i++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(chunk.getPos().x * 16 + getRandom().nextInt(16),
                            baseY + getRandom().nextInt(16), chunk.getPos().z * 16 + getRandom().nextInt(16));
                    net.minecraft.world.level.block.state.BlockState state = chunk.getBlockState(pos);
                    if (state.isRandomlyTicking()) state.randomTick(this, pos, getRandom());
                }
            }
        }
    }

    /** The entities each player is sent, by player: those within 80 blocks (the game's default tracking range). */
    private final java.util.Map<ServerPlayer, java.util.Set<net.minecraft.world.entity.Entity>> tracked = new java.util.WeakHashMap<>();

    /** Each player starts tracking the entities that came in range (NeoForge's start-tracking event) and stops for those gone. */
    private void updateTracking() {
        tracked.keySet().removeIf(player -> player.isRemoved() || player.level() != this);
        for (ServerPlayer player : players()) {
            java.util.Set<net.minecraft.world.entity.Entity> seen = tracked.computeIfAbsent(player, key -> new java.util.HashSet<>());
            // Every entity type gets 80 blocks here, while Minecraft gives each type its own
            // tracking range.
            java.util.List<net.minecraft.world.entity.Entity> inRange = getEntities(player, player.getBoundingBox().inflate(80.0));
            // Dropping an entity posts no event here, while NeoForge posts StopTracking.
            seen.retainAll(inRange);
            for (net.minecraft.world.entity.Entity entity : inRange) {
                if (seen.add(entity)) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                        new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(player, entity));
            }
        }
    }

    /** Runs a due tick of {@code fluid}, if the fluid is still there; fluids do not flow in the stand-in. */
    private void tickFluid(net.minecraft.core.BlockPos pos, net.minecraft.world.level.material.Fluid fluid) {
        if (getFluidState(pos).getType() != fluid) return;
    }

    /** The entities {@code player} tracks now (its client is sent them). */
    public java.util.Set<net.minecraft.world.entity.Entity> trackedBy(ServerPlayer player) {
        return java.util.Set.copyOf(tracked.getOrDefault(player, java.util.Set.of()));
    }

    /** The blocks changed since the players watching them were last told, in order. */
    private final java.util.Set<net.minecraft.core.BlockPos> changedBlocks = new java.util.LinkedHashSet<>();

    /** Tells the players watching the block that it changed: they are sent it with the level's next changes. */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        changedBlocks.add(pos.immutable());
    }

    /** The blocks changed since the last call, which are then counted as sent. */
    public java.util.List<net.minecraft.core.BlockPos> takeChangedBlocks() {
        java.util.List<net.minecraft.core.BlockPos> changed = java.util.List.copyOf(changedBlocks);
        changedBlocks.clear();
        return changed;
    }

    /** Runs a due tick of {@code block}, if the block is still there. */
    private void tickBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block) {
        net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
        if (state.is(block)) state.tick(this, pos, getRandom());
    }

    /**
     * Empty here, so no item burns, unlike Minecraft, where coal and other fuels count.
     */
    private net.minecraft.world.level.block.entity.FuelValues fuelValues = new net.minecraft.world.level.block.entity.FuelValues(java.util.Map.of());

    /** The fuels furnaces accept. */
    public net.minecraft.world.level.block.entity.FuelValues fuelValues() {
        return fuelValues;
    }
    /** Every entity in the level that has not been removed. */
    public Iterable<net.minecraft.world.entity.Entity> getAllEntities() {
        return getEntities(null, new net.minecraft.world.phys.AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));
    }
    /**
     * Unloads the level as the server stops: its entities unload (each leaves the level), then its
     * chunks (NeoForge's chunk unload events), then the level itself (its unload event).
     */
    public void unload() {
        for (net.minecraft.world.entity.Entity entity : getAllEntities()) entity.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK);
        for (net.minecraft.world.level.chunk.LevelChunk chunk : loadedChunks()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Unload(chunk, this));
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(this));
    }

    /** This level itself, as the server level of a level accessor. */
    public ServerLevel getLevel() {
        return this;
    }

    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager();

    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }
    /** Whether {@code entity} may change the block at {@code pos}: inside the world border and not under spawn protection. */
    public boolean mayInteract(net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos) {
        if (entity instanceof net.minecraft.world.entity.player.Player player
                && getServer().isUnderSpawnProtection(this, pos, player)) return false;
        return getWorldBorder().isWithinBounds(pos);
    }

    /** The server's recipes. */
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() {
        return getServer().getRecipeManager();
    }
    /** Particles are not shown by the stand-in; no player is sent any. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** Particles are not shown by the stand-in; no player is sent any. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** Particles are not shown by the stand-in. */
    public <T extends net.minecraft.core.particles.ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    /** The players in this level. */
    public java.util.List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, new net.minecraft.world.phys.AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7));
    }

    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    /** The level's chunks. */
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }
    private final net.minecraft.server.MinecraftServer server;

    /**
     * The overworld's terrain, as a flat world's: bedrock at the bottom, then dirt, with grass on top
     * at y 63 (the sea level), where a new player stands; the nether and the end generate none.
     */
    @Override
    protected void generate(net.minecraft.world.level.chunk.LevelChunk chunk) {
        if (dimension() != OVERWORLD) return;
        net.minecraft.world.level.block.state.BlockState[] layers = new net.minecraft.world.level.block.state.BlockState[64 - getMinY()];
        java.util.Arrays.fill(layers, net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState());
        layers[0] = net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState();
        layers[layers.length - 1] = net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState();
        chunk.generateLayers(getMinY(), layers);
        chunkSource.getGenerator().createStructures(chunkSource.getGeneratorState(), structureManager, chunk);
    }

    /** The server's level of the given dimension. */
    public ServerLevel(net.minecraft.server.MinecraftServer server, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public net.minecraft.server.MinecraftServer getServer() {
        return server;
    }

}

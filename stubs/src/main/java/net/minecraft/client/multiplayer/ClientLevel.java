// Stand-in for Minecraft's ClientLevel: only the members Fenvilia uses.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
    private static final net.minecraft.world.phys.AABB EVERYWHERE = new net.minecraft.world.phys.AABB(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();

    public net.minecraft.world.TickRateManager tickRateManager() {
        return tickRateManager;
    }

    private final ClientLevelData levelData;
    private final net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimensionType;
    private final boolean debug;
    private final int seaLevel;
    private final ClientChunkCache chunkSource;
    private final net.minecraft.client.renderer.LevelRenderer levelRenderer;
    private int skyDarken;

    /**
     * The game's ClientLevel has no no-argument constructor. This stub builds a normal-difficulty
     * overworld with view distance 8 and sea level 63, and with no connection or renderer, so
     * setSectionRangeDirty does nothing.
     */
    public ClientLevel() {
        this(null, new ClientLevelData(net.minecraft.world.Difficulty.NORMAL, false, false), OVERWORLD,
                net.minecraft.core.Holder.direct(new net.minecraft.world.level.dimension.DimensionType(java.util.Optional.empty())),
                8, 8, null, false, 0L, 63);
    }

    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData,
                       net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                       net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimensionType,
                       int viewDistance, int simulationDistance, net.minecraft.client.renderer.LevelRenderer levelRenderer,
                       boolean debug, long biomeZoomSeed, int seaLevel) {
        super(dimension);
        this.levelData = levelData;
        this.dimensionType = dimensionType;
        this.debug = debug;
        this.seaLevel = seaLevel;
        this.levelRenderer = levelRenderer;
        this.chunkSource = new ClientChunkCache(this, viewDistance);
    }

    public ClientLevelData getLevelData() {
        return levelData;
    }

    public net.minecraft.world.Difficulty getDifficulty() {
        return levelData.getDifficulty();
    }

    public net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public int getMinSectionY() {
        return getMinY() >> 4;
    }

    public int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    /** The section y of the index counted from the bottom section. */
    public int getSectionYFromSectionIndex(int index) {
        return getMinSectionY() + index;
    }

    /** Marks every section in the box (section coordinates, inclusive) for rebuilding. */
    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (levelRenderer == null) return;
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) levelRenderer.setSectionDirty(x, y, z);
    }

    /** Takes the server's game time. */
    public void setTimeFromServer(long gameTime) {
        setGameTime(gameTime);
    }

    /** Works out how dark the sky is from the time of day: 0 at noon up to 11 at night. */
    public void updateSkyBrightness() {
        long time = getGameTime() % 24000L;
        // This stub reads game time and jumps between 0 and 11, for example 37000 % 24000 = 13000
        // gives 11. The game fades skyDarken from the sun angle and darkens it further in rain and
        // thunder.
        skyDarken = time >= 13000L && time < 23000L ? 11 : 0;
    }

    /** Adds an entity the server told about. */
    public void addEntity(net.minecraft.world.entity.Entity entity) {
        addFreshEntity(entity);
    }

    /** Ticks every entity that is still here. */
    public void tickEntities() {
        for (net.minecraft.world.entity.Entity entity : getEntities(null, EVERYWHERE)) {
            // This stub ticks every entity that is not removed, riders included, and never asks
            // the tick-rate manager; the game's client level skips passengers, which their vehicle
            // ticks, and frozen entities.
            if (!entity.isRemoved()) entity.tick();
        }
    }

    /** What a client knows of the world's settings. */
    public static class ClientLevelData {
        private final net.minecraft.world.Difficulty difficulty;
        private final boolean hardcore;
        private final boolean flat;

        public ClientLevelData(net.minecraft.world.Difficulty difficulty, boolean hardcore, boolean flat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.flat = flat;
        }

        public net.minecraft.world.Difficulty getDifficulty() {
            return difficulty;
        }

        public boolean isHardcore() {
            return hardcore;
        }
    }

    /** The players in this level. */
    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> players() {
        java.util.List<net.minecraft.client.player.AbstractClientPlayer> players = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : getEntities(null, EVERYWHERE)) {
            if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    /** Every entity the level would draw this frame. */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        return getEntities(null, EVERYWHERE);
    }

    /** Removes the entity with the id, if it is here. */
    public void removeEntity(int id, net.minecraft.world.entity.Entity.RemovalReason reason) {
        net.minecraft.world.entity.Entity entity = getEntity(id);
        if (entity != null) entity.remove(reason);
    }

    /** Spawns a particle; the stand-in draws none. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed) {
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

}

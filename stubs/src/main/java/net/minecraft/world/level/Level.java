// Stand-in for Minecraft's Level: only the members Fenvilia uses.
package net.minecraft.world.level;

public class Level extends net.neoforged.neoforge.attachment.AttachmentHolder implements net.minecraft.world.level.LevelReader, net.minecraft.world.level.ScheduledTickAccess, net.neoforged.neoforge.attachment.IAttachmentHolder {
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();

    /** The level's light engine. */
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** The boxes of the solid entities (other than {@code entity}) that meet {@code box}. */
    public java.util.List<net.minecraft.world.phys.shapes.VoxelShape> getEntityCollisions(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity other : getEntities(entity, box.inflate(1.0E-7), other -> other.canBeCollidedWith(entity)))
            shapes.add(net.minecraft.world.phys.shapes.Shapes.create(other.getBoundingBox()));
        return shapes;
    }

    /** What stands in the way of {@code entity} in {@code box}: block shapes, then solid entities. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getPreMoveCollisions(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box, net.minecraft.world.phys.Vec3 oldPosition) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : getBlockCollisions(entity, box)) shapes.add(shape);
        shapes.addAll(getEntityCollisions(entity, box));
        return shapes;
    }

    /** Puts the block entity into the chunk at its position. */
    public void setBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
    }

    /** Removes the block entity at {@code pos}, if any. */
    public void removeBlockEntity(net.minecraft.core.BlockPos pos) {
        getChunkAt(pos).removeBlockEntity(pos);
    }

    /** Tells the blocks around {@code pos} that its output signal (for comparators) changed. */
    public void updateNeighbourForOutputSignal(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block) {
        updateNeighborsAt(pos, block);
    }

    /** The index, from the bottom, of the section holding block y. */
    public int getSectionIndex(int y) {
        return (y >> 4) - (getMinY() >> 4);
    }

    /** Whether every chunk within {@code range} blocks of {@code center} is loaded. */
    public boolean isAreaLoaded(net.minecraft.core.BlockPos center, int range) {
        for (int x = (center.getX() - range) >> 4; x <= (center.getX() + range) >> 4; x++)
            for (int z = (center.getZ() - range) >> 4; z <= (center.getZ() + range) >> 4; z++)
                if (!hasChunkAt(new net.minecraft.core.BlockPos(x << 4, 0, z << 4))) return false;
        return true;
    }

    /** The chunks loaded so far. */
    protected java.util.List<net.minecraft.world.level.chunk.LevelChunk> loadedChunks() {
        return java.util.List.copyOf(chunks.values());
    }

    /** Moves the level's clock on by one game tick. */
    protected void tickTime() {
        gameTime++;
        dayTime++;
    }

    private long dayTime;

    /** The time of day: on a server, the time of the dimension's default world clock; else it counts up with the game time. */
    public long getDayTime() {
        java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> clock = getServer() == null ? java.util.Optional.empty() : dimensionType().defaultClock();
        return clock.isPresent() ? getServer().clockManager().getTotalTicks(clock.get()) : dayTime;
    }

    /** Sets the time of day (the default world clock's, on a server), as {@code /time set} does; the game time goes on unchanged. */
    public void setDayTime(long time) {
        java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> clock = getServer() == null ? java.util.Optional.empty() : dimensionType().defaultClock();
        if (clock.isPresent()) getServer().clockManager().setTotalTicks(clock.get(), time);
        else dayTime = time;
    }

    /** The y just above the highest block of the column that counts for {@code type}; the lowest y when none does. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // Every heightmap type uses one rule here: any fluid or collision shape counts. In
        // Minecraft, each type has its own rule (MOTION_BLOCKING_NO_LEAVES skips leaves).
        for (int y = getMaxY(); y >= getMinY(); y--) {
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
            if (!state.getFluidState().isEmpty()
                    || !state.getCollisionShape(this, pos, net.minecraft.world.phys.shapes.CollisionContext.of(null)).isEmpty())
                return y + 1;
        }
        return getMinY();
    }

    /** The number of block layers, from the lowest y to the highest. */
    @Override
    public int getHeight() {
        return getMaxY() - getMinY() + 1;
    }

    /**
     * Adds to {@code output} the entities in {@code area} that pass {@code test} and {@code filter},
     * stopping once {@code output} holds {@code limit}.
     */
    public <T extends net.minecraft.world.entity.Entity> void getEntities(net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> test,
            net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super T> filter, java.util.List<? super T> output, int limit) {
        for (net.minecraft.world.entity.Entity entity : getEntities(null, area)) {
            if (output.size() >= limit) return;
            T cast = test.tryCast(entity);
            if (cast != null && filter.test(cast)) output.add(cast);
        }
    }
    /** The environment values (moon phase, ...) of this level. */
    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() {
        return new net.minecraft.world.attribute.EnvironmentAttributeSystem(this);
    }
    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return new net.minecraft.world.damagesource.DamageSources(registryAccess());
    }

    /** Tells clients a block changed; there is no network here. */
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState, net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }
    /** The entity of the list nearest to the point that the conditions accept for the looker, or null. */
    public <T extends net.minecraft.world.entity.LivingEntity> T getNearestEntity(java.util.List<? extends T> entities,
            net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity looker,
            double x, double y, double z) {
        T nearest = null;
        double best = Double.MAX_VALUE;
        for (T entity : entities) {
            if (!(this instanceof net.minecraft.server.level.ServerLevel server) || !conditions.test(server, looker, entity)) continue;
            double distance = entity.distanceToSqr(x, y, z);
            if (distance < best) {
                best = distance;
                nearest = entity;
            }
        }
        return nearest;
    }
    /** Destroys the block at {@code pos}, dropping it if asked, with no entity responsible. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** A game event caused by {@code source} at {@code position}, as {@link #gameEvent(net.minecraft.core.Holder, net.minecraft.world.phys.Vec3, net.minecraft.world.level.gameevent.GameEvent.Context)}. */
    public void gameEvent(net.minecraft.world.entity.Entity source, net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, net.minecraft.world.phys.Vec3 position) {
        gameEvent(event, position, net.minecraft.world.level.gameevent.GameEvent.Context.of(source, null));
    }

    /**
     * Announces a game event (a step, a block placed, ...): NeoForge's vanilla game event is posted
     * on the server, and a listener may cancel it; the stand-in has no vibration listeners to hear it.
     */
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, net.minecraft.world.phys.Vec3 position,
            net.minecraft.world.level.gameevent.GameEvent.Context context) {
        if (!isClientSide()) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.VanillaGameEvent(this, event, position, context));
    }

    /** Places the state with block updates and client sync. */
    public boolean setBlockAndUpdate(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Whether the block's chunk is loaded. */
    public boolean isLoaded(net.minecraft.core.BlockPos pos) {
        return hasChunkAt(pos);
    }

    /** Light at the block: full sky light (lowered by {@code skyDarken}) where it sees the sky, dark elsewhere. */
    public int getRawBrightness(net.minecraft.core.BlockPos pos, int skyDarken) {
        // Block light such as torches is ignored, so a roofed block is always 0. Minecraft takes
        // the brighter of sky light and block light from the light engine.
        return canSeeSky(pos) ? Math.max(0, 15 - skyDarken) : 0;
    }
    /** The codec of dimension keys ("minecraft:overworld", ...). */
    public static final com.mojang.serialization.Codec<net.minecraft.resources.ResourceKey<Level>> RESOURCE_KEY_CODEC =
            net.minecraft.resources.Identifier.CODEC.xmap(id -> net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id),
                    net.minecraft.resources.ResourceKey::identifier);

    private boolean raining;
    private boolean thundering;

    /** The lowest block y of the level (the stand-in's levels span y -64 to 319). */
    /** Whether the position is below the lowest or above the highest buildable block. */
    public boolean isOutsideBuildHeight(net.minecraft.core.BlockPos pos) {
        return pos.getY() < getMinY() || pos.getY() > getMaxY();
    }

    /**
     * Every dimension spans -64 to 319 here, the nether and the end included. In Minecraft, the
     * nether's blocks run from y 0 to 255.
     */
    public int getMinY() {
        return -64;
    }

    /** The highest block y of the level. */
    public int getMaxY() {
        return 319;
    }

    /** Whether nothing but air is above the block up to the top of the level. */
    public boolean canSeeSky(net.minecraft.core.BlockPos pos) {
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            if (!getBlockState(new net.minecraft.core.BlockPos(pos.getX(), y, pos.getZ())).isAir()) return false;
        }
        return true;
    }

    public boolean isRaining() {
        return this.raining;
    }

    public boolean isThundering() {
        return this.thundering;
    }

    /** Whether rain falls on the block: it rains and the block sees the sky. */
    public boolean isRainingAt(net.minecraft.core.BlockPos pos) {
        return isRaining() && canSeeSky(pos);
    }

    /** Sets the weather, as {@code /weather} does: rain, and thunder with it; it stays until set again. */
    public void setWeatherParameters(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** The collision shapes of the blocks the box touches, moved to where they are. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        return getBlockCollisionsFromContext(net.minecraft.world.phys.shapes.CollisionContext.of(entity), box);
    }

    /** Whether no block collides with the box. */
    public boolean noCollision(net.minecraft.world.phys.AABB box) {
        return noCollision(null, box);
    }

    /** Whether no block collides with the box the entity would take. */
    public boolean noCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }
    /** Announces a game event at the centre of the block. */
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.gameevent.GameEvent.Context context) {
        gameEvent(event, net.minecraft.world.phys.Vec3.atCenterOf(pos), context);
    }

    /**
     * A simple explosion of strength {@code radius} at x, y, z. On a server level, entities within
     * twice the radius take explosion damage that falls off linearly with distance; with
     * {@link ExplosionInteraction#TNT}, every block within the radius breaks unless it is unbreakable
     * or its blast resistance reaches the strength. No fire, knockback or drops.
     */
    public void explode(net.minecraft.world.entity.Entity source, double x, double y, double z, float radius,
            ExplosionInteraction interaction) {
        if (!(this instanceof net.minecraft.server.level.ServerLevel server)) return;
        net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(x, y, z);
        double reach = radius * 2.0;
        for (net.minecraft.world.entity.Entity entity : getEntities(null,
                new net.minecraft.world.phys.AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach))) {
            double distance = Math.sqrt(entity.distanceToSqr(center));
            if (distance > reach) continue;
            float damage = (float) (reach * (1.0 - distance / reach));
            if (damage > 0) entity.hurtServer(server, entity.damageSources().explosion(source, source), damage);
        }
        if (interaction != ExplosionInteraction.TNT) return;
        new ServerExplosion(server, source, center, radius).explode();
    }
    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final net.minecraft.resources.ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final net.minecraft.resources.ResourceKey<Level> END = dimensionKey("the_end");

    private final net.minecraft.resources.ResourceKey<Level> dimension;

    /** A level of the overworld. */
    public Level() {
        this(OVERWORLD);
    }

    /** A level of the given dimension. */
    protected Level(net.minecraft.resources.ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    private static net.minecraft.resources.ResourceKey<Level> dimensionKey(String name) {
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }

    /** The feature flags the world runs with; the stand-in's worlds enable no experimental features. */
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        return net.minecraft.world.flag.FeatureFlagSet.of();
    }

    /**
     * The dimension's type: the overworld's and the end's time follow the "minecraft:overworld" and
     * "minecraft:the_end" world clocks when the registries hold them; the nether has no default clock.
     */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> clock = java.util.Optional.empty();
        if (dimension == OVERWORLD || dimension == END) {
            clock = registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_CLOCK)
                    .get(dimension.identifier()).map(holder -> holder);
        }
        return new net.minecraft.world.level.dimension.DimensionType(clock);
    }

    /** The brightest light at the block now: sky light, dimmed by 11 at night, where the block sees the sky. */
    public int getMaxLocalRawBrightness(net.minecraft.core.BlockPos pos) {
        // The sky drops straight to a dimming of 11 for ticks 13000 to 22999. Minecraft's sky
        // darkening changes gradually with the time and the weather.
        long time = getDayTime() % 24000L;
        boolean night = time >= 13000L && time < 23000L;
        return getRawBrightness(pos, night ? 11 : 0);
    }

    /** The dimension this level is. */
    public net.minecraft.resources.ResourceKey<Level> dimension() {
        return dimension;
    }

    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();

    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public net.minecraft.util.RandomSource getRandom() {
        return random;
    }

    public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Plays a sound at x, y, z for everyone but {@code except}, unless a listener of NeoForge's
     * level sound event cancels or removes it: each player within its range (16 blocks, more for a
     * louder sound) hears it; the stand-in's audio plays nothing.
     */
    public void playSound(net.minecraft.world.entity.Entity except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition(this,
                new net.minecraft.world.phys.Vec3(x, y, z), net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume));
        if (event.isCanceled() || event.getSound() == null || !(this instanceof net.minecraft.server.level.ServerLevel server)) return;
        double range = 16.0 * Math.max(1.0F, event.getNewVolume());
        for (net.minecraft.server.level.ServerPlayer player : server.players()) {
            if (player != except && player.distanceToSqr(x, y, z) < range * range) player.connection.hearSound(event.getSound());
        }
    }

    /** Plays a sound at the centre of the block. */
    public void playSound(net.minecraft.world.entity.Entity except, net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** Entity events only reach clients, which the stand-in does not have. */
    public void broadcastEntityEvent(net.minecraft.world.entity.Entity entity, byte event) {
    }

    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID uuid) {
        return getEntity(uuid) instanceof net.minecraft.world.entity.player.Player player ? player : null;
    }

    private final net.minecraft.world.level.gamerules.GameRules localGameRules = new net.minecraft.world.level.gamerules.GameRules();

    /** The server running this level; null on the client. */
    public net.minecraft.server.MinecraftServer getServer() {
        return null;
    }

    /** The server's game rules, or this (client) level's own copy. */
    public net.minecraft.world.level.gamerules.GameRules getGameRules() {
        net.minecraft.server.MinecraftServer server = getServer();
        return server != null ? server.getGlobalGameRules() : localGameRules;
    }

    /** The capability the block at {@code pos} provides on {@code context}, or null. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, net.minecraft.core.BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess();

    /** The registries this level reads from. */
    public net.minecraft.core.RegistryAccess registryAccess() {
        return this.registryAccess;
    }
    /** The loaded chunks by packed position (fastutil mixes the packed key's hash, which {@link Long#hashCode} folds to x ^ z). */
    private final java.util.Map<Long, net.minecraft.world.level.chunk.LevelChunk> chunks = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();

    private long subTickCount;

    /** The chunk holding {@code pos}, loaded (generated) if it is not yet. */
    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(net.minecraft.core.BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The chunk at chunk coordinates x, z, loaded (generated, with NeoForge's chunk load event) if it is not yet. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z) {
        long key = net.minecraft.world.level.ChunkPos.pack(x, z);
        net.minecraft.world.level.chunk.LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        chunk = new net.minecraft.world.level.chunk.LevelChunk(this, new net.minecraft.world.level.ChunkPos(x, z));
        chunks.put(key, chunk);
        generate(chunk);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(chunk, this));
        return chunk;
    }

    /** Fills a new chunk with the level's terrain; none here (a server level generates its own). */
    protected void generate(net.minecraft.world.level.chunk.LevelChunk chunk) {
    }

    /** Whether the chunk holding {@code pos} is loaded. */
    public boolean hasChunkAt(net.minecraft.core.BlockPos pos) {
        return chunks.containsKey(net.minecraft.world.level.ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /** Whether {@code pos} lies within the build height and the world's horizontal limit. */
    public boolean isInWorldBounds(net.minecraft.core.BlockPos pos) {
        return pos.getY() >= -64 && pos.getY() < 320
                && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        // Out-of-bounds positions give plain air, unlike Minecraft, which gives void air above and
        // below the build height.
        if (!isInWorldBounds(pos)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    public boolean isEmptyBlock(net.minecraft.core.BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) {
        if (!isInWorldBounds(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    /** Places a state; see {@link #setBlock(net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState, int, int)}. */
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * Places a state: replaces the block entity when the block changes, lets the new block react to
     * its placement, and tells the neighbours when the flags ask for it. False when nothing changed.
     */
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) return false;
        net.minecraft.core.BlockPos at = pos.immutable();
        net.minecraft.world.level.chunk.LevelChunk chunk = getChunkAt(at);
        net.minecraft.world.level.block.state.BlockState old = chunk.setBlockState(at, state, flags);
        if (old == null) return false;
        if ((flags & 2) != 0) sendBlockUpdated(at, old, state, flags);
        if (old.getBlock() != state.getBlock()) {
            net.minecraft.world.level.block.entity.BlockEntity removed = chunk.getBlockEntity(at);
            // The old block entity's own removal effects (a container spills), unless the flags skip them.
            if (removed != null && !isClientSide() && (flags & 256) == 0) removed.preRemoveSideEffects(at, old);
            chunk.removeBlockEntity(at);
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
                net.minecraft.world.level.block.entity.BlockEntity entity = entityBlock.newBlockEntity(at, state);
                if (entity != null) {
                    entity.setLevel(this);
                    chunk.setBlockEntity(entity);
                }
            }
            if (this instanceof net.minecraft.server.level.ServerLevel server) {
                old.affectNeighborsAfterRemoval(server, at, (flags & 64) != 0);
            }
        }
        state.onPlace(this, at, old, (flags & 64) != 0);
        if ((flags & net.minecraft.world.level.block.Block.UPDATE_NEIGHBORS) != 0 && recursionLeft > 0) {
            updateNeighborsAt(at, state.getBlock());
        }
        return true;
    }

    /** Replaces the block with its fluid, or air. */
    public boolean removeBlock(net.minecraft.core.BlockPos pos, boolean isMoving) {
        return setBlock(pos, getBlockState(pos).getFluidState().createLegacyBlock(),
                net.minecraft.world.level.block.Block.UPDATE_ALL | (isMoving ? 64 : 0));
    }

    /** Breaks the block, leaving its fluid or air, and drops its resources if asked; false for air. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos, boolean dropBlock, net.minecraft.world.entity.Entity entity) {
        return destroyBlock(pos, dropBlock, entity, 512);
    }

    /** Breaks the block as above; {@code recursionLeft} bounds the neighbour updates it sets off. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos, boolean dropBlock, net.minecraft.world.entity.Entity entity, int recursionLeft) {
        net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // No break particles, sound or block-destroy game event are sent here, unlike Minecraft's
        // destroyBlock, which sends them.
        if (dropBlock) {
            net.minecraft.world.level.block.Block.dropResources(state, this, pos, getBlockEntity(pos), entity,
                    net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, state.getFluidState().createLegacyBlock(), net.minecraft.world.level.block.Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells the six neighbours of {@code pos} that the block there changed. */
    public void updateNeighborsAt(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block) {
        // Neighbours are told in Direction's declared order (down, up, north, south, west, east).
        // Minecraft tells west and east first.
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            neighborChanged(pos.relative(direction), block, null);
        }
    }

    /** Tells the block at {@code pos} that a neighbouring {@code block} changed. */
    public void neighborChanged(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block,
            net.minecraft.world.level.redstone.Orientation orientation) {
        getBlockState(pos).handleNeighborChanged(this, pos, block, orientation, false);
    }

    @Override
    public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        getChunkAt(pos).getBlockTicks().schedule(new net.minecraft.world.ticks.ScheduledTick<>(block, pos.immutable(),
                getGameTime() + delay, net.minecraft.world.ticks.TickPriority.NORMAL, nextSubTickCount()));
    }

    /** Schedules a tick of {@code fluid} at {@code pos}, {@code delay} game ticks from now. */
    public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
        getChunkAt(pos).getFluidTicks().schedule(new net.minecraft.world.ticks.ScheduledTick<>(fluid, pos.immutable(),
                getGameTime() + delay, net.minecraft.world.ticks.TickPriority.NORMAL, nextSubTickCount()));
    }

    /** The next number in the order of ticks scheduled on the same game time. */
    public long nextSubTickCount() {
        return subTickCount++;
    }
    private final java.util.List<net.minecraft.world.entity.Entity> entities = new java.util.ArrayList<>();

    private long gameTime;

    /** Client levels answer true. */
    public boolean isClientSide() {
        return false;
    }

    /** Light level 0-15 at the position; with no light engine every block is open sky and unlit. */
    public int getBrightness(net.minecraft.world.level.LightLayer layer, net.minecraft.core.BlockPos pos) {
        return layer == net.minecraft.world.level.LightLayer.SKY ? 15 : 0;
    }

    /** Sets the level's clock, as a client does from the server's time. */
    protected void setGameTime(long time) {
        gameTime = time;
    }

    /** The entities that can push or be pushed by {@code pusher} within the box. */
    public java.util.List<net.minecraft.world.entity.Entity> getPushableEntities(net.minecraft.world.entity.Entity pusher, net.minecraft.world.phys.AABB box) {
        // Any living entity counts as pushable here. Minecraft also asks whether the entity is
        // pushable and applies the team collision rule.
        return getEntities(pusher, box, entity -> entity instanceof net.minecraft.world.entity.LivingEntity && entity.isAlive());
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Drops an entity that moved to another level from this level's entities; it leaves this level (NeoForge's leave event). */
    public void forgetEntity(net.minecraft.world.entity.Entity entity) {
        if (entities.remove(entity)) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, this));
    }

    /** Whether the entity is among this level's entities and not removed. */
    public boolean holdsEntity(net.minecraft.world.entity.Entity entity) {
        return !entity.isRemoved() && entities.contains(entity);
    }

    /**
     * Adds an entity to this level; false when it is already here or removed, or when a listener
     * of NeoForge's join event keeps it out.
     */
    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.removeIf(net.minecraft.world.entity.Entity::isRemoved);
        entities.add(entity);
        return true;
    }

    public net.minecraft.world.entity.Entity getEntity(int id) {
        for (net.minecraft.world.entity.Entity entity : entities) if (!entity.isRemoved() && entity.getId() == id) return entity;
        return null;
    }

    public net.minecraft.world.entity.Entity getEntity(java.util.UUID uuid) {
        for (net.minecraft.world.entity.Entity entity : entities) if (!entity.isRemoved() && entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    /** The entities here, other than {@code except}, whose box meets {@code area} and that pass {@code filter}. */
    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter) {
        java.util.List<net.minecraft.world.entity.Entity> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    /** Every entity in the level that has not been removed. */
    public Iterable<net.minecraft.world.entity.Entity> getAllEntities() {
        java.util.List<net.minecraft.world.entity.Entity> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : entities) if (!entity.isRemoved()) found.add(entity);
        return found;
    }

    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB area) {
        return getEntities(except, area, entity -> true);
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super T> filter) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    /** What an explosion does to blocks, by what set it off. */
    public enum ExplosionInteraction {
        TNT
    }
}

// Stand-in for Minecraft's Entity: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Entity extends net.neoforged.neoforge.attachment.AttachmentHolder implements net.neoforged.neoforge.attachment.IAttachmentHolder {
    /** The packet that makes clients add this entity, as the tracker sees it. */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getAddEntityPacket(net.minecraft.server.level.ServerEntity tracker) {
        return new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(getId(), getUUID(), getX(), getY(), getZ(), getXRot(), getYRot(),
                getType(), 0, getDeltaMovement(), getYHeadRot());
    }

    /**
     * Moves the entity by {@code movement}, cut short by the blocks in the way (unless it has no
     * physics); a blocked downward move lands it on the ground.
     */
    public void move(MoverType type, net.minecraft.world.phys.Vec3 movement) {
        if (movement.lengthSqr() < 1.0E-14) return;
        if (noPhysics || level() == null) {
            setPos(position().add(movement));
            return;
        }
        // The game also steps up low ledges and applies block effects after the move; this stub
        // only stops the entity at blocks.
        net.minecraft.world.phys.Vec3 allowed = collideBoundingBox(this, movement, getBoundingBox(), level(), java.util.List.of());
        setPos(position().add(allowed));
        boolean vertical = allowed.y != movement.y;
        setOnGround(vertical && movement.y < 0.0);
        checkFallDamage(allowed.y, onGround());
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        setDeltaMovement(allowed.x != movement.x ? 0.0 : motion.x, vertical ? 0.0 : motion.y, allowed.z != movement.z ? 0.0 : motion.z);
    }

    /** Counts the blocks fallen; landing ends the fall, with its damage. */
    protected void checkFallDamage(double dy, boolean landed) {
        if (landed) {
            if (fallDistance > 0.0 && level != null) level.gameEvent(this, net.minecraft.world.level.gameevent.GameEvent.HIT_GROUND, position());
            if (fallDistance > 0.0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        } else if (dy < 0.0) {
            fallDistance -= dy;
        }
    }

    /** Lands after a fall; plain entities take no damage from it. */
    public boolean causeFallDamage(double distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    /** Writes the entity's saved data (position, motion, rotation, ground, tags, attachments, then its own fields), without the type id. */
    public void saveWithoutId(net.minecraft.world.level.storage.ValueOutput output) {
        // Unlike the game, this stub writes no UUID, air, fire, custom name or invulnerability.
        output.store("Pos", net.minecraft.world.phys.Vec3.CODEC, position());
        output.store("Motion", net.minecraft.world.phys.Vec3.CODEC, getDeltaMovement());
        output.store("Rotation", com.mojang.serialization.Codec.FLOAT.listOf(), java.util.List.of(getYRot(), getXRot()));
        output.putBoolean("OnGround", onGround());
        if (!tags.isEmpty()) output.store("Tags", com.mojang.serialization.Codec.STRING.listOf(), java.util.List.copyOf(tags));
        serializeAttachments(output);
        addAdditionalSaveData(output);
    }

    /** Whether the body overlaps a suffocating block; never for entities without physics. */
    public boolean isInWall() {
        if (noPhysics || level() == null) return false;
        return level().collidesWithSuffocatingBlock(this, getBoundingBox().deflate(1.0E-7));
    }

    /** Fell below the bottom of the world: the entity is gone. */
    protected void onBelowWorld() {
        discard();
    }

    /** Struck by lightning: set on fire for 8 seconds and hurt by 5. */
    public void thunderHit(net.minecraft.server.level.ServerLevel level, LightningBolt lightning) {
        igniteForSeconds(8.0F);
        hurtServer(level, damageSources().lightningBolt(), 5.0F);
    }

    /** Killed outright: removed as killed. */
    public void kill(net.minecraft.server.level.ServerLevel level) {
        remove(RemovalReason.KILLED);
    }
    /** Whether {@code other} bumps into this entity as into a solid; plain entities are not solid. */
    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    /** Whether {@code player} cannot see this entity: it is invisible (spectators see everything). */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) {
        return !player.isSpectator() && isInvisible();
    }
    /** Whether the entity stands in powder snow; set as it moves. */
    public boolean isInPowderSnow;
    /** Whether the entity's type is in the tag, as bound in the entity type registry. */
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(tag)
                .map(set -> set.stream().anyMatch(holder -> holder.value() == getType()))
                .orElse(false);
    }

    /** Whether flowing fluid pushes the entity. */
    public boolean isPushedByFluid() {
        return true;
    }
    /** Moves the entity as the transition says (changing level if needed) and returns it, or null when removed. */
    public Entity teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        if (!teleportTo(transition.newLevel(), transition.position().x, transition.position().y, transition.position().z,
                java.util.Set.of(), transition.yRot(), transition.xRot(), true)) return null;
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    /** A player right-clicked this entity; plain entities do nothing with it. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /**
     * How far the box can move by {@code movement} before the level's blocks (and the extra
     * shapes) stop it: the movement is cut axis by axis, y first, then x, then z.
     */
    public static net.minecraft.world.phys.Vec3 collideBoundingBox(Entity entity, net.minecraft.world.phys.Vec3 movement,
            net.minecraft.world.phys.AABB box, net.minecraft.world.level.Level level, java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        java.util.List<net.minecraft.world.phys.AABB> obstacles = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : shapes) obstacles.addAll(shape.toAabbs());
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) obstacles.addAll(shape.toAabbs());
        double dy = movement.y, dx = movement.x, dz = movement.z;
        for (net.minecraft.world.phys.AABB o : obstacles) {
            if (box.maxX <= o.minX || box.minX >= o.maxX || box.maxZ <= o.minZ || box.minZ >= o.maxZ) continue;
            if (dy > 0 && box.maxY <= o.minY) dy = Math.min(dy, o.minY - box.maxY);
            else if (dy < 0 && box.minY >= o.maxY) dy = Math.max(dy, o.maxY - box.minY);
        }
        box = box.move(0, dy, 0);
        // The game cuts z before x when the z movement is the larger; this stub always cuts x
        // first.
        for (net.minecraft.world.phys.AABB o : obstacles) {
            if (box.maxY <= o.minY || box.minY >= o.maxY || box.maxZ <= o.minZ || box.minZ >= o.maxZ) continue;
            if (dx > 0 && box.maxX <= o.minX) dx = Math.min(dx, o.minX - box.maxX);
            else if (dx < 0 && box.minX >= o.maxX) dx = Math.max(dx, o.maxX - box.minX);
        }
        box = box.move(dx, 0, 0);
        for (net.minecraft.world.phys.AABB o : obstacles) {
            if (box.maxY <= o.minY || box.minY >= o.maxY || box.maxX <= o.minX || box.minX >= o.maxX) continue;
            if (dz > 0 && box.maxZ <= o.minZ) dz = Math.min(dz, o.minZ - box.maxZ);
            else if (dz < 0 && box.minZ >= o.maxZ) dz = Math.max(dz, o.maxZ - box.minZ);
        }
        return new net.minecraft.world.phys.Vec3(dx, dy, dz);
    }
    /** The block the entity stands on: the one just below its feet. */
    public net.minecraft.core.BlockPos getOnPos() {
        return net.minecraft.core.BlockPos.containing(this.getX(), this.getY() - 0.2D, this.getZ());
    }

    /** The yaw interpolated to the partial tick. */
    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? this.getYRot() : net.minecraft.util.Mth.lerp(partialTick, this.yRotO, this.getYRot());
    }

    /** The pitch interpolated to the partial tick. */
    public float getXRot(float partialTick) {
        return partialTick == 1.0F ? this.getXRot() : net.minecraft.util.Mth.lerp(partialTick, this.xRotO, this.getXRot());
    }

    /** The yaw at a partial tick. */
    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? this.getYRot() : net.minecraft.util.Mth.lerp(partialTick, this.yRotO, this.getYRot());
    }
    private boolean silent;

    /** Whether the entity makes no sounds. */
    public boolean isSilent() {
        return this.silent;
    }
    /** Whether the entity's feet are in lava. */
    public boolean isInLava() {
        // The game takes lava and water from fluid heights over the whole body; this stub and
        // isInWater look only at the block at the feet.
        return this.level().getFluidState(this.blockPosition()).is(net.minecraft.tags.FluidTags.LAVA);
    }

    /** Whether the entity's eyes are in water. */
    public boolean isUnderWater() {
        return this.level().getFluidState(net.minecraft.core.BlockPos.containing(this.getX(), this.getEyeY(), this.getZ())).is(net.minecraft.tags.FluidTags.WATER);
    }

    /** The block state at the entity's feet. */
    public net.minecraft.world.level.block.state.BlockState getInBlockState() {
        return this.level().getBlockState(this.blockPosition());
    }

    /** Whether the entity's feet are in water. */
    public boolean isInWater() {
        return this.level().getFluidState(this.blockPosition()).is(net.minecraft.tags.FluidTags.WATER);
    }
    private int ticksFrozen;

    /** Ticks spent freezing (in powder snow). */
    public int getTicksFrozen() {
        return this.ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }
    /** The air supply a full breath gives. */
    public int getMaxAirSupply() {
        return 300;
    }
    /** Puts out any fire. */
    public void clearFire() {
        this.setRemainingFireTicks(0);
    }

    /** Sets the entity on fire for at least the seconds given. */
    public void igniteForSeconds(float seconds) {
        this.igniteForTicks((int) Math.floor(seconds * 20.0F));
    }
    /** Removes a tag; false when it was not there. */
    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    /** Whether a ray can pick this entity; plain entities cannot. */
    public boolean isPickable() {
        return false;
    }

    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    /** The position between the start of the tick and now. */
    public net.minecraft.world.phys.Vec3 getPosition(float partialTick) {
        return new net.minecraft.world.phys.Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
    }

    private boolean invisible;

    public boolean isInvisible() {
        return this.invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }
    /** The damage sources of this entity's level. */
    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return new net.minecraft.world.damagesource.DamageSources(registryAccess());
    }
    /** Shows a system message to this entity; only players see messages, others ignore them. */
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
    }
    /** Drops {@code stack} as an item entity where this entity stands (or into the drops being collected); null for an empty stack. */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    /** Drops one of {@code item} where this entity stands. */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.ItemLike item) {
        return spawnAtLocation(level, new net.minecraft.world.item.ItemStack(item));
    }

    /** The drops being collected instead of reaching the level (NeoForge's drop capture), or null. */
    private java.util.Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    /** Collects this entity's drops into {@code drops} from now on (null: they reach the level again); the previous collection. */
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops) {
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> previous = capturedDrops;
        capturedDrops = drops;
        return previous;
    }

    /** Entities fall with no gravity unless a subclass gives one. */
    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    /** Only a living, pickable entity: projectiles pass through other projectiles. */
    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    /** Only players can be spectators. */
    public boolean isSpectator() {
        return false;
    }

    /** Plays a sound where the entity is, unless it is silent. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && level != null) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void push(net.minecraft.world.phys.Vec3 impulse) {
        setDeltaMovement(getDeltaMovement().add(impulse));
    }

    /** Loads saved data: custom name and tags, then the entity's own fields. */
    public void load(net.minecraft.world.level.storage.ValueInput input) {
        // Unlike the game, which first reads position, motion, rotation and tags, this stub reads
        // only the subclass's own fields.
        this.readAdditionalSaveData(input);
    }
    /** The registries of the entity's level. */
    public net.minecraft.core.RegistryAccess registryAccess() {
        return this.level().registryAccess();
    }
    /** A command source for this entity in the level, without operator rights; its output is dropped. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStackForNameResolution(net.minecraft.server.level.ServerLevel level) {
        return new net.minecraft.commands.CommandSourceStack(level.getServer(), level, this, position(),
                net.minecraft.server.permissions.PermissionSet.NO_PERMISSIONS, message -> { }, false);
    }

    private final java.util.Set<String> tags = new java.util.HashSet<>();

    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    private Entity vehicle;

    private Pose pose = Pose.STANDING;

    private int airSupply = 300;

    /** Distance fallen since last on the ground. */
    public double fallDistance;

    /** The position at the start of the tick. */
    public double xo;

    public double yo;

    public double zo;

    /** The entity's string tags. */
    public java.util.Set<String> entityTags() {
        return tags;
    }

    /** Adds a tag; false when it was already there. */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    /** How high the entity steps up while walking; plain entities do not step. */
    public float maxUpStep() {
        return 0.0F;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    /** Brings a removed entity back. */
    public void revive() {
        removalReason = null;
    }

    /** Makes the start-of-tick position and rotation equal to the current ones. */
    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        xRotO = getXRot();
        yRotO = getYRot();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /** Mounts {@code target}; refused for itself, a removed vehicle or a ride that would loop. */
    public boolean startRiding(Entity target, boolean force, boolean sendEvent) {
        if (target == this || target.isRemoved()) return false;
        for (Entity up = target.vehicle; up != null; up = up.vehicle) if (up == this) return false;
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : java.util.List.copyOf(passengers)) passenger.stopRiding();
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /**
     * Moves the entity to {@code target}, adding it there when the level changes. Rotation listed
     * in {@code relatives} is added to the current one.
     */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel target, double x, double y, double z,
            java.util.Set<Relative> relatives, float yaw, float pitch, boolean setCamera) {
        if (isRemoved()) return false;
        // The x, y and z relatives are ignored here, unlike the game, which adds them to the
        // current position.
        setPos(x, y, z);
        setYRot(relatives.contains(Relative.Y_ROT) ? getYRot() + yaw : yaw);
        setXRot(relatives.contains(Relative.X_ROT) ? getXRot() + pitch : pitch);
        if (target != level) {
            stopRiding();
            ejectPassengers();
            if (level != null) level.forgetEntity(this);
            level = target;
            target.addFreshEntity(this);
        }
        return true;
    }

    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger(1);
    private final EntityType<?> type;
    private net.minecraft.world.level.Level level;
    private int id = NEXT_ID.getAndIncrement();
    private java.util.UUID uuid = java.util.UUID.randomUUID();
    public int tickCount;
    private net.minecraft.world.phys.Vec3 position = net.minecraft.world.phys.Vec3.ZERO;
    private net.minecraft.world.phys.Vec3 deltaMovement = net.minecraft.world.phys.Vec3.ZERO;
    private float xRot;
    private float yRot;
    public float xRotO;
    public float yRotO;
    private boolean onGround;
    private RemovalReason removalReason;
    public boolean hurtMarked;
    public boolean noPhysics;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean customNameVisible;
    private net.minecraft.network.chat.Component customName;
    private int remainingFireTicks;
    private EntityDimensions dimensions;
    private final net.minecraft.nbt.CompoundTag persistentData = new net.minecraft.nbt.CompoundTag();
    protected final net.minecraft.network.syncher.SynchedEntityData entityData;
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    /** For stand-in subclasses that are built without a type or level. */
    protected Entity() {
        this(null, null);
    }

    public Entity(EntityType<?> type, net.minecraft.world.level.Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        net.minecraft.network.syncher.SynchedEntityData.Builder builder = new net.minecraft.network.syncher.SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> accessor) {
    }

    /** Turns the head; entities without a head ignore it. */
    public void setYHeadRot(float rotation) {
    }

    /** Takes id, uuid, position, rotation and motion from a spawn packet. */
    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        setPos(new net.minecraft.world.phys.Vec3(packet.getX(), packet.getY(), packet.getZ()));
        xo = packet.getX();
        yo = packet.getY();
        zo = packet.getZ();
        setYRot(packet.getYRot());
        setXRot(packet.getXRot());
        setDeltaMovement(packet.getMovement());
    }

    /** Moves to the position and turns; the stand-in moves at once instead of over a few ticks. */
    public void moveOrInterpolateTo(net.minecraft.world.phys.Vec3 position, float yRot, float xRot) {
        setPos(position);
        setYRot(yRot);
        setXRot(xRot);
    }

    public net.minecraft.network.syncher.SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public net.minecraft.world.level.Level level() {
        return level;
    }

    /** Takes the id the server gave the entity. */
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public java.util.UUID getUUID() {
        return uuid;
    }

    public void setUUID(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    public void tick() {
        tickCount++;
        xRotO = xRot;
        yRotO = yRot;
        if (level != null && getY() < level.getMinY() - 64) onBelowWorld();
        if (level instanceof net.minecraft.server.level.ServerLevel server) burn(server);
    }

    /** Ticks until burning may hurt again, as the game's hurt cooldown lets fire and lava hurt twice a second. */
    private int burnCooldown;

    /**
     * The game's burning, each server tick: a body in fire is set alight for 8 seconds and hurt by 1
     * (soul fire 2), in lava for 15 seconds and hurt by 4; while alight it takes 1 of burning damage
     * a second until the fire runs out.
     */
    private void burn(net.minecraft.server.level.ServerLevel level) {
        net.minecraft.world.phys.AABB box = getBoundingBox().deflate(1.0E-7);
        float damage = 0.0F;
        net.minecraft.world.damagesource.DamageSource source = damageSources().onFire();
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(net.minecraft.core.BlockPos.containing(box.minX, box.minY, box.minZ),
                net.minecraft.core.BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            if (state.is(net.minecraft.world.level.block.Blocks.LAVA) && damage < 4.0F) {
                igniteForSeconds(15.0F);
                damage = 4.0F;
                source = damageSources().lava();
            } else if (state.getBlock() instanceof net.minecraft.world.level.block.BaseFireBlock && damage < 4.0F) {
                igniteForSeconds(8.0F);
                damage = Math.max(damage, state.is(net.minecraft.world.level.block.Blocks.SOUL_FIRE) ? 2.0F : 1.0F);
                source = damageSources().inFire();
            }
        }
        if (remainingFireTicks > 0 && remainingFireTicks-- % 20 == 0) damage = Math.max(damage, 1.0F);
        if (burnCooldown > 0) burnCooldown--;
        else if (damage > 0.0F && hurtServer(level, source, damage)) burnCooldown = 10;
    }

    public int getBlockX() {
        return net.minecraft.util.Mth.floor(getX());
    }

    public int getBlockY() {
        return net.minecraft.util.Mth.floor(getY());
    }

    public int getBlockZ() {
        return net.minecraft.util.Mth.floor(getZ());
    }

    public net.minecraft.world.phys.Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(net.minecraft.world.phys.Vec3 position) {
        this.position = position;
    }

    public void setPos(double x, double y, double z) {
        setPos(new net.minecraft.world.phys.Vec3(x, y, z));
    }

    public net.minecraft.core.BlockPos blockPosition() {
        return net.minecraft.core.BlockPos.containing(position);
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public net.minecraft.world.phys.AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new net.minecraft.world.phys.AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
    }

    /** Takes the size of the entity's pose again, as listeners of NeoForge's size event leave it. */
    public void refreshDimensions() {
        // Always the standing size here; the game uses the entity's current pose.
        this.dimensions = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityEvent.Size(this, getDefaultDimensions(Pose.STANDING))).getNewSize();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public net.minecraft.world.phys.Vec3 getEyePosition() {
        return new net.minecraft.world.phys.Vec3(getX(), getEyeY(), getZ());
    }

    public net.minecraft.world.phys.Vec3 getEyePosition(float partialTick) {
        // The partial tick is ignored here; the game interpolates the eye position from the start
        // of the tick.
        return getEyePosition();
    }

    public net.minecraft.world.phys.Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(net.minecraft.world.phys.Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new net.minecraft.world.phys.Vec3(x, y, z));
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** Turns by a mouse movement, 0.15 degrees a unit; the pitch stays within straight up and down. */
    public void turn(double yRot, double xRot) {
        float dx = (float) xRot * 0.15F;
        float dy = (float) yRot * 0.15F;
        setXRot(net.minecraft.util.Mth.clamp(getXRot() + dx, -90.0F, 90.0F));
        setYRot(getYRot() + dy);
        xRotO = net.minecraft.util.Mth.clamp(xRotO + dx, -90.0F, 90.0F);
        yRotO += dy;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    /** The unit vector the entity looks along, from its pitch and yaw in degrees. */
    public net.minecraft.world.phys.Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public net.minecraft.world.phys.Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored here; the game interpolates the pitch and yaw.
        double pitch = Math.toRadians(getXRot());
        double yaw = Math.toRadians(-getYRot());
        return new net.minecraft.world.phys.Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Removes the entity; one that was in its level leaves it (NeoForge's leave event). */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        boolean inLevel = level != null && level.holdsEntity(this);
        removalReason = reason;
        if (inLevel) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(this, level));
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public net.minecraft.nbt.CompoundTag getPersistentData() {
        return persistentData;
    }

    public net.minecraft.util.RandomSource getRandom() {
        return random;
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(new net.minecraft.world.phys.Vec3(x, y, z));
    }

    public double distanceToSqr(net.minecraft.world.phys.Vec3 point) {
        return position.distanceToSqr(point);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public net.minecraft.network.chat.Component getCustomName() {
        return customName;
    }

    public void setCustomName(net.minecraft.network.chat.Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    /** The custom name, else the type's name. */
    public net.minecraft.network.chat.Component getName() {
        if (customName != null) return customName;
        return type != null && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type) != null
                ? type.getDescription() : net.minecraft.network.chat.Component.literal("entity");
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return getName();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    /** No teams are kept in the stand-in, so no entity is allied to another. */
    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public void handleEntityEvent(byte id) {
    }

    /** Entities without health take no damage. */
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
    }

    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
    }
    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}

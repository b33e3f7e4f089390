// Stand-in for Minecraft's AbstractArrow: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.arrow;

public class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
    /** Ticks left of the wobble after the arrow sticks in a block. */
    public int shakeTime;

    public Pickup pickup = Pickup.DISALLOWED;

    private double baseDamage = 2.0;

    private boolean critArrow;

    private boolean inGround;

    private int pierceLevel;

    /** The block state the arrow sticks in, and ticks spent stuck and since it could be picked up. */
    private net.minecraft.world.level.block.state.BlockState lastState;
    private net.minecraft.core.BlockPos lastStateAt;
    public int inGroundTime;
    private int life;

    /** Entities a piercing arrow went through, and those of them it killed; null until it pierces. */
    private it.unimi.dsi.fastutil.ints.IntOpenHashSet piercingIgnoreEntityIds;
    private java.util.List<net.minecraft.world.entity.Entity> piercedAndKilledEntities;

    private net.minecraft.core.BlockPos lastStatePos() {
        return lastStateAt == null ? blockPosition() : lastStateAt;
    }

    private net.minecraft.world.item.ItemStack pickupItemStack = net.minecraft.world.item.ItemStack.EMPTY;

    private net.minecraft.world.item.ItemStack firedFromWeapon;

    /** For stand-in subclasses that are built without a type or level. */
    protected AbstractArrow() {
        super();
    }

    protected AbstractArrow(net.minecraft.world.entity.EntityType<? extends AbstractArrow> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(net.minecraft.world.entity.EntityType<? extends AbstractArrow> type, double x, double y, double z, net.minecraft.world.level.Level level,
                            net.minecraft.world.item.ItemStack pickupItemStack, net.minecraft.world.item.ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(x, y, z);
    }

    /** An arrow shot by a player can be picked up. */
    protected AbstractArrow(net.minecraft.world.entity.EntityType<? extends AbstractArrow> type, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.level.Level level,
                            net.minecraft.world.item.ItemStack pickupItemStack, net.minecraft.world.item.ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItemStack, firedFromWeapon);
        setOwner(owner);
        if (owner instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }

    /** The stack picked up when none was given; none unless a subclass names one. */
    protected net.minecraft.world.item.ItemStack getDefaultPickupItem() {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    public net.minecraft.world.item.ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    protected void setPickupItemStack(net.minecraft.world.item.ItemStack stack) {
        this.pickupItemStack = stack.isEmpty() ? getDefaultPickupItem() : stack;
    }

    /** The bow or crossbow the arrow was fired from, or null. */
    public net.minecraft.world.item.ItemStack getWeaponItem() {
        return firedFromWeapon;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    public boolean isInGround() {
        return inGround;
    }

    public byte getPierceLevel() {
        return (byte) pierceLevel;
    }

    public boolean isNoPhysics() {
        return noPhysics;
    }

    public void setNoPhysics(boolean noPhysics) {
        this.noPhysics = noPhysics;
    }

    /** Called after the arrow hurt a living target. */
    protected void doPostHurtEffects(net.minecraft.world.entity.LivingEntity target) {
    }

    /**
     * The arrow hurts the target by its base damage times its speed (a critical arrow a random bit more), as an arrow of its
     * owner; a hurt living target gets the arrow's post-hurt effects; an arrow that pierces no further is gone.
     */
    @Override
    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult hit) {
        int damage = (int) Math.ceil(Math.max(0.0, getDeltaMovement().length() * baseDamage));
        if (critArrow) damage += random.nextInt(damage / 2 + 2);
        boolean hurt = level() instanceof net.minecraft.server.level.ServerLevel server && hit.getEntity().hurtServer(server,
                damageSources().arrow(this, getOwner() != null ? getOwner() : this), damage);
        if (pierceLevel > 0) {
            if (piercingIgnoreEntityIds == null) piercingIgnoreEntityIds = new it.unimi.dsi.fastutil.ints.IntOpenHashSet(5);
            if (piercedAndKilledEntities == null) piercedAndKilledEntities = new java.util.ArrayList<>(5);
            if (piercingIgnoreEntityIds.size() >= pierceLevel + 1) {
                discard();
                return;
            }
            piercingIgnoreEntityIds.add(hit.getEntity().getId());
        }
        if (hurt && hit.getEntity() instanceof net.minecraft.world.entity.LivingEntity living) {
            doPostHurtEffects(living);
            if (pierceLevel > 0 && !living.isAlive()) piercedAndKilledEntities.add(living);
        }
        // Unlike Minecraft, where a hit that fails to hurt bounces the arrow back, here a
        // non-piercing arrow is always discarded.
        if (pierceLevel <= 0) discard();
    }

    /** Entities this piercing arrow already went through are not hit again. */
    @Override
    protected boolean canHitEntity(net.minecraft.world.entity.Entity target) {
        return super.canHitEntity(target) && (piercingIgnoreEntityIds == null || !piercingIgnoreEntityIds.contains(target.getId()));
    }

    /** The arrow sticks in the block. */
    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult hit) {
        setPos(hit.getLocation());
        // Unlike Minecraft, shakeTime is not set to 7 and a critical arrow stays critical after
        // sticking.
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        lastStateAt = hit.getBlockPos().immutable();
        lastState = level().getBlockState(lastStateAt);
        setInGround(true);
        setPierceLevel((byte) 0);
        piercingIgnoreEntityIds = null;
        piercedAndKilledEntities = null;
    }

    protected void setInGround(boolean inGround) {
        this.inGround = inGround;
        if (inGround) inGroundTime = 0;
    }

    public void setPierceLevel(byte level) {
        this.pierceLevel = level;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    /** Flies like a thrown projectile until it sticks in a block; without physics it only moves. */
    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            // The block it sticks in changed (broken or replaced): the arrow drops out and flies on.
            if (lastState != null && level().getBlockState(lastStatePos()) != lastState) {
                // Unlike Minecraft, the motion is not scaled by random fractions of 0.2 and life
                // is not reset when the arrow drops out.
                setInGround(false);
            } else {
                inGroundTime++;
                if (++life >= 1200) discard();
                return;
            }
        }
        net.minecraft.world.phys.Vec3 from = position();
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        net.minecraft.world.phys.Vec3 to = from.add(motion);
        if (!noPhysics) {
            net.minecraft.world.phys.HitResult hit = level().clip(new net.minecraft.world.level.ClipContext(from, to,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) to = hit.getLocation();
            net.minecraft.world.phys.EntityHitResult entityHit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(this, from, to,
                    getBoundingBox().expandTowards(motion).inflate(1.0), this::canHitEntity, from.distanceToSqr(to));
            if (entityHit != null) hit = entityHit;
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) onHit(hit);
            if (isRemoved() || inGround) return;
        }
        setPos(position().add(motion));
        // Minecraft keeps 0.6 of an arrow's speed in water and gives an arrow without physics no
        // gravity; here both fly alike.
        setDeltaMovement(getDeltaMovement().scale(0.99F).add(0.0, -getGravity(), 0.0));
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}

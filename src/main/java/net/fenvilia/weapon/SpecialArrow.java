/*
 * A custom arrow entity whose behaviour comes from the profile and payload components on its ammo
 * stack, which is synced to clients through AMMO. Entity and block hits apply profile effects,
 * post a SpecialArrowImpactEvent, spend consumable arrows, and make remote payloads stick to a
 * block or ride a struck entity while registered with ArrowDetonations. arm() then starts a
 * 20-tick fuse, a sonic or grapple channel, or an immediate activation. tick() moves attached
 * charges with their target, runs the fuse and the charge lifetime, and splits multi-projectile
 * salvos in flight. explode() spends the arrow, hands the effect to ArrowActions and discards it.
 * TemporalState snapshots let this state be captured and restored, and save data persists most of
 * it.
 */
package net.fenvilia.weapon;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.mixin.ArrowDamageAccessor;
import net.fenvilia.mixin.ProjectileHitInvoker;
import net.fenvilia.power.spacetime.TemporalHistory;
import net.threetag.palladium.entity.GrappleHook;

public final class SpecialArrow extends AbstractArrow {
    /**
     * One-item copy of the pickup stack, kept on the synced data so both sides read the same
     * profile and payload components.
     */
    private static final EntityDataAccessor<ItemStack> AMMO = SynchedEntityData.defineId(SpecialArrow.class,
        EntityDataSerializers.ITEM_STACK);
    /**
     * Absolute game tick at which an armed charge explodes; 0 means not armed.
     */
    private static final EntityDataAccessor<Long> DETONATE_AT =
        SynchedEntityData.defineId(SpecialArrow.class, EntityDataSerializers.LONG);
    /**
     * True while the charge is attached to a player, mirrored into that player's EmbeddedArrows
     * entry.
     */
    private static final EntityDataAccessor<Boolean> BODY_VISUAL =
        SynchedEntityData.defineId(SpecialArrow.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set by arm() for sonic and grapple payloads; while true the charge lifetime stops counting
     * and tick() ends the channel when its conditions fail.
     */
    private static final EntityDataAccessor<Boolean> CHANNELING =
        SynchedEntityData.defineId(SpecialArrow.class, EntityDataSerializers.BOOLEAN);

    /**
     * Grapple hook spawned by arm(); remove() and applyTemporalState end it through endGrapple.
     */
    private UUID grappleHook;
    /**
     * Client-side guard so the channel sound starts once per channel; applyTemporalState resets
     * it.
     */
    private boolean channelSoundStarted;
    /**
     * Server ticks spent channelling a sonic payload; the pulse fires when the value before
     * increment is a multiple of 10, so on counts 0, 10, 20 and so on.
     */
    private int channelTicks;
    /**
     * Exact entity hit point, set only for the duration of super.onHitEntity so doPostHurtEffects
     * can use it; when null, callers fall back to a point on the target.
     */
    private Vec3 hitPosition;
    /**
     * Once true the arrow applies no more effects, cannot explode again and cannot be picked up.
     */
    private boolean spent;
    private UUID attachedTo;
    /**
     * Offset from the target's position, re-added each tick so the charge rides the target.
     */
    private Vec3 attachedOffset = Vec3.ZERO;
    /**
     * True only inside super.onHitEntity; remove() uses it to ignore the vanilla discard of an
     * arrow that has just attached.
     */
    private boolean inNativeHit;
    /**
     * Keeps ArrowDetonations.track to one call until forget() clears the registration.
     */
    private boolean indexed;
    /**
     * Ticks a remote charge has sat stuck, attached or armed without channelling; tick() discards
     * it at profile().embeddedTicks().
     */
    private int chargeAge;

    public SpecialArrow(final EntityType<? extends SpecialArrow> type, final Level world) {
        super(type, world);
    }

    public SpecialArrow(
        final Level world,
        final LivingEntity shooter,
        final ItemStack arrowStack,
        final ItemStack weaponStack) {
        // Copies the given arrow stack into AMMO so profile() and payload() reflect it.
        super(FenviliaEntities.SPECIAL_ARROW.get(), shooter, world, arrowStack, weaponStack);
        this.syncAmmo();
    }

    public SpecialArrow(
        final Level world,
        final double x,
        final double y,
        final double z,
        final ItemStack arrowStack,
        final ItemStack weaponStack) {
        super(FenviliaEntities.SPECIAL_ARROW.get(), x, y, z, world, arrowStack, weaponStack);
        this.syncAmmo();
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(AMMO, ItemStack.EMPTY);
        data.define(DETONATE_AT, 0L);
        data.define(BODY_VISUAL, false);
        data.define(CHANNELING, false);
    }

    private void syncAmmo() {
        // Forces the count to 1 while keeping every component.
        this.entityData.set(AMMO, this.getPickupItemStackOrigin().copyWithCount(1));
    }

    /**
     * Reads from the synced stack, so it gives the same answer on client and server.
     */
    public ArrowProfile profile() {
        return this.entityData.get(AMMO).getOrDefault(SpecialArrows.PROFILE, ArrowProfile.DEFAULT);
    }

    public ArrowPayload payload() {
        return this.entityData.get(AMMO).getOrDefault(SpecialArrows.PAYLOAD, ArrowPayload.NONE);
    }

    /**
     * Reads the owner reference field directly and returns null when no owner is set.
     */
    UUID chargeOwner() {
        return this.owner == null ? null : this.owner.getUUID();
    }

    public boolean attached() {
        return this.attachedTo != null;
    }

    public long detonateAt() {
        return this.entityData.get(DETONATE_AT);
    }

    public boolean bodyVisual() {
        return this.entityData.get(BODY_VISUAL);
    }

    public boolean spent() {
        return this.spent;
    }

    public boolean channeling() {
        return this.entityData.get(CHANNELING);
    }

    public boolean embeddedInBlock() {
        return this.isInGround();
    }

    /**
     * Fuse is held as ticks remaining rather than an absolute time, so a snapshot stays valid when
     * restored at a later game time.
     */
    public record TemporalState(
        boolean spent,
        UUID attached,
        Vec3 offset,
        boolean body,
        long fuseRemaining,
        boolean channeling,
        int channelTicks,
        int chargeAge,
        UUID grapple) {
    }

    /**
     * An unarmed fuse becomes -1 and an overdue one clamps to 0; for example, detonateAt 1050 at
     * game time 1000 stores 50.
     */
    public TemporalState captureTemporalState() {
        return new TemporalState(
            this.spent,
            this.attachedTo,
            this.attachedOffset,
            this.bodyVisual(),
            this.detonateAt() == 0L ? -1L : Math.max(0L, this.detonateAt() - this.level().getGameTime()),
            this.channeling(),
            this.channelTicks,
            this.chargeAge,
            this.grappleHook);
    }

    public void applyTemporalState(final TemporalState state) {
        // Undoes the current EmbeddedArrows entry and detonation registration first, so the
        // snapshot's versions can be registered again below.
        this.clearBodyVisual();
        ArrowDetonations.forget(this);
        this.indexed = false;
        // Only a hook that differs from the snapshot's hook is ended, so restoring the same hook
        // keeps it alive.
        if (this.grappleHook != null
            && !this.grappleHook.equals(state.grapple())
            && this.level() instanceof ServerLevel world
            && world.getEntity(this.grappleHook) instanceof GrappleHook hook) {
            hook.endGrapple();
        }
        this.spent = state.spent();
        this.attachedTo = state.attached();
        this.attachedOffset = state.offset();
        this.grappleHook = state.grapple();
        this.chargeAge = state.chargeAge();
        this.channelTicks = state.channelTicks();
        this.channelSoundStarted = false;
        this.entityData.set(BODY_VISUAL, state.body());
        // Rebases the fuse on the current time, treating 0 remaining as 1 so it fires next tick
        // instead of reading as unarmed; remaining 50 at time 2000 gives 2050, and -1 gives 0.
        this.entityData.set(
            DETONATE_AT,
            state.fuseRemaining() < 0L ? 0L : this.level().getGameTime() + Math.max(1L, state.fuseRemaining()));
        // Channelling is restored only when there is no hook, or its hook still exists on the
        // server.
        this.entityData.set(
            CHANNELING,
            state.channeling()
                && (this.grappleHook == null
                    || this.level() instanceof ServerLevel world && world.getEntity(this.grappleHook) != null));
        // Same registration condition tick() uses: an unspent remote charge that is attached,
        // stuck or armed.
        if (!this.spent
            && this.payload().remote()
            && (this.attachedTo != null || this.isInGround() || this.detonateAt() > 0L)) {
            this.trackCharge();
        }
        // Rebuilds the player's embedded entry at the current position and re-arms it when the
        // restored fuse is set.
        if (state.body() && this.attachedTo != null
            && this.level() instanceof ServerLevel world
            && world.getEntity(this.attachedTo) instanceof net.minecraft.world.entity.player.Player player) {
            EmbeddedArrows.add(player, this, this.position());
            if (this.detonateAt() > 0L) {
                EmbeddedArrows.arm(player, this.getUUID(), this.detonateAt());
            }
        }
    }

    @Override
    public void handleEntityEvent(final byte id) {
        // Event 80 plays the shock burst on the receiving side; every other id keeps vanilla
        // handling.
        if (id == 80) {
            ArrowActions.shockBurst.accept(this);
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public boolean isCritArrow() {
        // Reports false on the client, so client-side crit handling is skipped while server damage
        // still uses the real flag.
        return !this.level().isClientSide() && super.isCritArrow();
    }

    @Override
    protected net.minecraft.world.item.ItemStack getDefaultPickupItem() {
        return new ItemStack(SpecialArrows.ITEM.get());
    }

    @Override
    protected void setPickupItemStack(final ItemStack stack) {
        // Keeps AMMO in step whenever the pickup stack changes, including the rebuild in
        // splitSalvo.
        super.setPickupItemStack(stack);
        this.syncAmmo();
    }

    @Override
    protected void onHitEntity(final EntityHitResult hit) {
        // An attached charge ignores further entity hits.
        if (this.attachedTo != null) {
            return;
        }
        this.hitPosition = hit.getLocation();
        this.inNativeHit = true;
        // The finally block clears the hit context even if vanilla handling throws.
        try {
            super.onHitEntity(hit);
        } finally {
            this.hitPosition = null;
            this.inNativeHit = false;
        }
        // Impact payloads explode at the hit point after vanilla damage, unless the hit already
        // spent the arrow.
        if (!this.level().isClientSide() && this.payload().impact() && !this.spent) {
            this.explode(hit.getLocation());
        }
    }

    @Override
    protected void doPostHurtEffects(final LivingEntity target) {
        super.doPostHurtEffects(target);
        if (!(this.level() instanceof ServerLevel)) {
            return;
        }
        final ArrowProfile profile = this.profile();
        // Offsets the stuck-arrow count vanilla adds on a non-piercing hit, clamped at zero; a
        // player keeps leave-in-player, non-impact arrows as an EmbeddedArrows entry at the hit
        // point instead.
        if (target instanceof Player player && this.getPierceLevel() <= 0) {
            player.setArrowCount(Math.max(0, player.getArrowCount() - 1));
            if (profile.leaveInPlayer() && !this.payload().impact()) {
                EmbeddedArrows.add(player, this, this.hitPosition == null ? target.getBoundingBox().getCenter() : this.hitPosition);
            }
        } else if (this.getPierceLevel() <= 0 && (this.payload().remote() || this.payload().impact())) {
            target.setArrowCount(Math.max(0, target.getArrowCount() - 1));
        }
        // A remote charge attaches to the target; for example, a hit at (10, 65, 5) on a target at
        // (10, 64, 5) stores offset (0, 1, 0), and with gravity, physics and motion off, tick()
        // keeps it there.
        if (this.payload().remote() && !this.spent) {
            this.attachedTo = target.getUUID();
            this.attachedOffset =
                (this.hitPosition == null ? target.getBoundingBox().getCenter() : this.hitPosition)
                    .subtract(target.position());
            // The body visual applies only to player targets.
            this.entityData.set(BODY_VISUAL, target instanceof Player);
            this.setPos(target.position().add(this.attachedOffset));
            this.setNoGravity(true);
            this.setNoPhysics(true);
            this.setDeltaMovement(Vec3.ZERO);
            this.pickup = AbstractArrow.Pickup.DISALLOWED;
            this.trackCharge();
        }
        if (!this.spent) {
            for (final MobEffectInstance effect : profile.effects()) {
                // Instant effects are applied directly at the stored amplifier with scale 1.0;
                // lasting ones get a fresh copy of the profile's instance.
                if (effect.getEffect().value().isInstantenous()) {
                    effect.getEffect().value().applyInstantenousEffect((ServerLevel)this.level(), this, this.getOwner(),
                        target, effect.getAmplifier(), 1.0);
                } else {
                    target.addEffect(new MobEffectInstance(effect), this.getEffectSource());
                }
            }
            if (profile.igniteTicks() > 0) {
                target.igniteForTicks(profile.igniteTicks());
            }
            NeoForge.EVENT_BUS.post(new SpecialArrowImpactEvent(this,
                new EntityHitResult(target, this.hitPosition == null ? target.position() : this.hitPosition)));
            // Impact payloads are left unspent here because they are spent when they explode in
            // onHitEntity.
            if ((ArrowActions.contact(this, target) || profile.consumeOnHit()) && !this.payload().impact()) {
                this.spend();
            }
        }
    }

    @Override
    protected void onHitBlock(final BlockHitResult hit) {
        // Vanilla block handling runs first, embedding the arrow before any payload logic.
        super.onHitBlock(hit);
        if (!this.level().isClientSide() && !this.spent) {
            NeoForge.EVENT_BUS.post(new SpecialArrowImpactEvent(this, hit));
            if (this.payload().impact()) {
                // Moves the blast 0.02 along the struck face's normal, off the block surface, with
                // terrain effects enabled.
                this.explode(
                    hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()).scale(0.020000000)), true);
                return;
            }
            if (this.payload().remote()) {
                // Registers a stuck remote charge so it can later be armed.
                this.trackCharge();
            }
            if (this.payload().kind().equals("fire")) {
                // Sets fire to the block next to the struck face, then spends the arrow.
                BlockDestruction.ignite((ServerLevel)this.level(), this.getOwner(),
                    hit.getBlockPos().relative(hit.getDirection()));
                this.spend();
            }
            if (this.payload().kind().equals("poison")) {
                this.spend();
            }
            // On block hits, consumeOnHit only spends arrows whose profile carries effects or
            // ignition.
            if (this.profile().consumeOnHit() && (!this.profile().effects().isEmpty() || this.profile().igniteTicks() > 0)) {
                this.spend();
            }
        }
    }

    private void trackCharge() {
        if (!this.indexed) {
            ArrowDetonations.track(this);
            this.indexed = true;
        }
    }

    public boolean arm() {
        // Refuses on the client, for non-remote or spent payloads, when a fuse is already set, or
        // when the charge is neither stuck nor attached.
        if (this.level().isClientSide()
            || !this.payload().remote()
            || this.spent
            || this.detonateAt() != 0L
            || !this.isInGround() && this.attachedTo == null) {
            return false;
        }
        if (this.channeling()) {
            return false;
        }
        // Sonic and grapple payloads need a living owner, and grapple also needs the owner within
        // 64 blocks (squared distance 4096).
        if (this.payload().kind().equals("sonic") || this.payload().kind().equals("grapple")) {
            if (this.getOwner() instanceof final LivingEntity owner) {
                if (!owner.isAlive() || (this.payload().kind().equals("grapple") && owner.distanceToSqr(this) > 64.0 * 64.0)) {
                    return false;
                }
                if (this.payload().kind().equals("grapple")) {
                    // The hook starts from the owner; it is given an entity hit on a living
                    // attached target, or otherwise an upward block hit at the arrow's position.
                    final GrappleHook hook =
                        new GrappleHook(owner, owner.getLookAngle(), 64.0, 1.0, 2.8000000, true, true,
                            Identifier.parse("fenvilia:arrow_cable"), null);
                    final HitResult hit = this.attachedTo == null || !(((ServerLevel)this.level()).getEntity(this.attachedTo) instanceof final LivingEntity target) ? new BlockHitResult(
                        this.position(), Direction.UP, this.blockPosition(), false) : new EntityHitResult(target);
                    ((ProjectileHitInvoker)hook).fenvilia$hit(hit);
                    // The hook is added only after it has been given its hit, and its UUID is kept
                    // for tick() and remove().
                    this.level().addFreshEntity(hook);
                    this.grappleHook = hook.getUUID();
                }
                this.entityData.set(CHANNELING, true);
                this.pickup = AbstractArrow.Pickup.DISALLOWED;
                return true;
            }
            return false;
        }
        // EMP and shock payloads go off at once at the arrow's position.
        if (this.payload().kind().equals("emp") || this.payload().kind().equals("shock")) {
            this.explode(this.position());
            return true;
        }
        // Any other remote payload gets a 20-tick fuse; armed at tick 1000, it explodes on the
        // first tick where game time reaches 1020.
        final long at = this.level().getGameTime() + 20L;
        this.entityData.set(DETONATE_AT, at);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
        this.playSound(
            BuiltInRegistries.SOUND_EVENT.getValue(
                Identifier.parse("fenvilia:explosive_countdown")), 1F, 1F);
        // Mirrors the fuse into the player's embedded entry when the charge rides a player.
        if (this.attachedTo != null
            && ((ServerLevel)this.level()).getEntity(this.attachedTo) instanceof final Player player) {
            EmbeddedArrows.arm(player, this.getUUID(), at);
        }
        return true;
    }

    @Override
    public void tick() {
        if (this.level().isClientSide() && this.channeling() && !this.channelSoundStarted) {
            ArrowActions.channelSound.accept(this);
            this.channelSoundStarted = true;
        }
        if (!this.level().isClientSide() && this.channeling()) {
            // Ends the channel by discarding the arrow when the owner is missing, dead, removed or
            // not sneaking, the arrow is loose, or a grapple owner is over 64 blocks away.
            if (!(this.getOwner() instanceof final LivingEntity owner)
                || !owner.isAlive()
                || owner.isRemoved()
                || !owner.isShiftKeyDown()
                || !this.isInGround() && this.attachedTo == null
                || (this.payload().kind().equals("grapple") && owner.distanceToSqr(this) > 64.0 * 64.0)) {
                this.discard();
                return;
            }
            if (this.payload().kind().equals("sonic") && this.channelTicks++ % 10 == 0) {
                ArrowActions.sonic(this, this.position(), 2F, false);
            }
            // A channel whose hook has disappeared ends too.
            if (this.grappleHook != null && ((ServerLevel)this.level()).getEntity(this.grappleHook) == null) {
                this.discard();
                return;
            }
        }
        // Start of this tick's path, used below to test whether a freeze arrow crossed water.
        final Vec3 before = this.position();
        // A multi-projectile payload splits on a server tick where the arrow is in flight with
        // real motion.
        if (!this.level().isClientSide()
            && this.payload().projectiles() > 1
            && !this.isInGround()
            && !this.isNoPhysics()
            && this.getDeltaMovement().lengthSqr() > 0.000001) {
            this.splitSalvo();
        }
        // Server-side handling for remote charges that are attached, stuck or armed.
        if (!this.level().isClientSide()
            && this.payload().remote()
            && (this.attachedTo != null || this.isInGround() || this.detonateAt() != 0L)) {
            this.trackCharge();
            if (this.attachedTo != null) {
                final Entity target = ((ServerLevel)this.level()).getEntity(this.attachedTo);
                if (target != null && target.isAlive()) {
                    this.setPos(target.position().add(this.attachedOffset));
                } else {
                    this.clearBodyVisual();
                    this.attachedTo = null;
                    this.entityData.set(BODY_VISUAL, false);
                    this.setNoPhysics(false);
                    this.setNoGravity(false);
                }
            }
            if (this.detonateAt() > 0L && this.level().getGameTime() >= this.detonateAt()) {
                this.explode(this.position());
                return;
            }
            // The lifetime counter pauses while channelling, so a channelled charge is ended only
            // by the checks above.
            if (!this.channeling() && ++this.chargeAge >= this.profile().embeddedTicks()) {
                this.discard();
                return;
            }
            // Attached charges skip vanilla movement so collision and gravity cannot pull them off
            // the target.
            if (this.attachedTo != null) {
                return;
            }
        }
        super.tick();
        // Freeze arrows clip this tick's path against any fluid and explode with terrain effects
        // at the first water block crossed.
        if (!this.level().isClientSide()
            && !this.isRemoved()
            && this.payload().kind().equals("freeze")
            && !this.spent) {
            final BlockHitResult fluid = this.level().clip(
                new ClipContext(before, this.position(), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
            if (fluid.getType() == HitResult.Type.BLOCK && this.level().getFluidState(fluid.getBlockPos()).is(FluidTags.WATER)) {
                this.explode(fluid.getBlockPos().getCenter(), true);
            }
        }
    }

    private void explode(final Vec3 position) {
        this.explode(position, false);
    }

    private void explode(final Vec3 position, final boolean terrain) {
        // Client calls and repeat calls do nothing; spend() runs before activation, so any nested
        // explode call returns here.
        if (!(this.level() instanceof final ServerLevel server) || this.spent) {
            return;
        }
        TemporalHistory.projectileConsumed(this);
        this.spend();
        this.clearBodyVisual();
        ArrowActions.activate(this, position, terrain);
        this.discard();
    }

    private void splitSalvo() {
        // Rebuilds the ammo as a modular arrow that keeps every component but has its payload
        // cleared and its model swapped; the original and count − 1 extras share this stack.
        final int count = this.payload().projectiles();
        final ItemStack original = this.getPickupItemStackOrigin();
        final ItemStack stack = new ItemStack(SpecialArrows.MODULAR.get());
        stack.applyComponents(original.getComponents());
        stack.set(SpecialArrows.PAYLOAD, ArrowPayload.NONE);
        final ArrowProfile.Visual visual = this.profile().visual();
        stack.set(SpecialArrows.PROFILE,
            this.profile()
                .withVisual(new ArrowProfile.Visual(visual.texture(), Optional.of(SpecialArrows.MODULAR_MODEL), visual.scale(), visual.colors())));
        stack.set(DataComponents.ITEM_MODEL, SpecialArrows.MODULAR_MODEL);
        this.setPickupItemStack(stack);
        for (int i = 0; i < count - 1; i++) {
            // Extras turn 7 degrees about the vertical axis: count 2 gives one extra at +7, count
            // 3 gives −7 and +7, and count 4 gives −7, +7 and +7.
            final int side = count == 2 ? 1 : i == 0 ? -1 : 1;
            final SpecialArrow extra = new SpecialArrow(this.level(), this.getX(), this.getY(), this.getZ(),
                stack.copy(), this.getWeaponItem());
            extra.setOwner(this.getOwner());
            extra.pickup = this.pickup;
            // Base damage is read through the accessor so extras hit as hard as the original.
            extra.setBaseDamage(((ArrowDamageAccessor) (Object)this).fenvilia$baseDamage());
            extra.setCritArrow(this.isCritArrow());
            extra.setNoGravity(this.isNoGravity());
            extra.setRemainingFireTicks(this.getRemainingFireTicks());
            extra.setDeltaMovement(this.getDeltaMovement().yRot((float)Math.toRadians(side * 7)));
            this.level().addFreshEntity(extra);
        }
    }

    private void clearBodyVisual() {
        // Only a charge attached to a player has an EmbeddedArrows entry to remove.
        if (this.attachedTo != null
            && this.level() instanceof ServerLevel world
            && world.getEntity(this.attachedTo) instanceof Player player) {
            EmbeddedArrows.remove(player, this.getUUID());
        }
    }

    @Override
    public void remove(final RemovalReason reason) {
        // An arrow that just stuck to its target survives the discard issued by the vanilla hit logic
        if (this.inNativeHit && this.attachedTo != null && !this.spent && reason == Entity.RemovalReason.DISCARDED) {
            return;
        }
        // Removals that do not destroy the entity, such as unloading, keep the player's embedded
        // entry.
        if (reason.shouldDestroy()) {
            this.clearBodyVisual();
        }
        // Every other removal unregisters the charge and ends any grapple hook.
        ArrowDetonations.forget(this);
        super.remove(reason);
        if (this.grappleHook != null
            && this.level() instanceof ServerLevel world
            && world.getEntity(this.grappleHook) instanceof GrappleHook hook) {
            hook.endGrapple();
        }
    }

    private void spend() {
        // Spent arrows also cannot be picked up.
        this.spent = true;
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        // Channel state and the grapple hook are not written, so a reloaded arrow starts
        // unchanneled.
        super.addAdditionalSaveData(output);
        output.putBoolean("fenvilia_spent", this.spent);
        // Stored as absolute game time, like the synced value.
        output.putLong("detonate_at", this.detonateAt());
        output.putInt("charge_age", this.chargeAge);
        output.storeNullable("attached_to", UUIDUtil.CODEC, this.attachedTo);
        output.store("attached_offset", Vec3.CODEC, this.attachedOffset);
        output.putBoolean("body_visual", this.bodyVisual());
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        // indexed is not restored, so tick() registers a loaded remote charge again.
        super.readAdditionalSaveData(input);
        this.spent = input.getBooleanOr("fenvilia_spent", false);
        if (this.spent) {
            this.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
        this.entityData.set(DETONATE_AT, input.getLongOr("detonate_at", 0L));
        this.chargeAge = input.getIntOr("charge_age", 0);
        this.attachedTo = input.read("attached_to", UUIDUtil.CODEC).orElse(null);
        this.attachedOffset = input.read("attached_offset", Vec3.CODEC).orElse(Vec3.ZERO);
        this.entityData.set(BODY_VISUAL, input.getBooleanOr("body_visual", false));
        // Attached or armed charges stay unpickable after loading, like spent ones.
        if (this.attachedTo != null || this.detonateAt() > 0L) {
            this.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
    }
}

/*
 * A player-owned duplicate that follows, waits or attacks on command. command and savedCommand set
 * the order, target id and wait spot. Goals rebuilt in rebuildGoals, together with canAttack, read
 * that state and give way whenever aiPaused is true, which includes the owner being offline. On
 * the server, tick checks the clone against CloneLedger, dismisses or clears clones when that
 * check or Duplication fails, pursues the attack target and follows the owner across dimensions.
 * Owner, order, target, number and wait spot survive saving.
 */
package net.fenvilia.entity;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.duplication.CloneLedger;
import net.fenvilia.power.duplication.Duplication;

public final class DuplicationClone extends HumanoidCompanion {

    public enum Order { FOLLOW, WAIT, ATTACK }

    /**
     * A synced boolean, so clients can read the ranged aiming state set on the server.
     */
    private static final EntityDataAccessor<Boolean> AIM =
            SynchedEntityData.defineId(DuplicationClone.class, EntityDataSerializers.BOOLEAN);
    private UUID ownerId;
    private UUID attackId;
    private int number;
    private Order order = Order.FOLLOW;
    private BlockPos waitAt;

    /**
     * Shared by every clone and applied through configure in initialize.
     */
    private static final CompanionSettings SETTINGS = new CompanionSettings(20.0, 1.0,
            Human.BASE_MOVEMENT_SPEED, 0, true, true, true, false, false, true, false, false, 6.0, 2.0, List.of());

    public DuplicationClone(final EntityType<? extends DuplicationClone> type, final Level level) {
        super(type, level);
        // Persistence keeps clones from despawning, and xpReward 0 means killing one yields no
        // experience.
        setPersistenceRequired();
        setCanPickUpLoot(false);
        xpReward = 0;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(AIM, false);
    }

    /**
     * Must run on a fresh clone before it is used: it configures the companion, records owner and
     * number, and copies the owner's position and rotations. Setting the previous-rotation fields
     * to the current ones keeps the first frames from interpolating from a different angle.
     */
    public void initialize(final ServerPlayer owner, final int number) {
        configure(owner, "duplication", SETTINGS);
        ownerId = owner.getUUID();
        this.number = number;
        setPos(owner.position());
        setYRot(owner.getYRot());
        setXRot(owner.getXRot());
        setYHeadRot(owner.getYHeadRot());
        yBodyRot = owner.yBodyRot;
        yRotO = getYRot();
        xRotO = getXRot();
        yHeadRotO = getYHeadRot();
        yBodyRotO = yBodyRot;
    }

    public UUID ownerId() { return ownerId; }

    public int number() { return number; }

    /**
     * Falls back to FOLLOW when order is null.
     */
    public Order order() { return order == null ? Order.FOLLOW : order; }

    public void command(final Order next, final LivingEntity target) {
        savedCommand(next, target == null ? null : target.getUUID());
    }

    /**
     * Every order, not only WAIT, moves waitAt to the current block. The target id is stored for
     * any order, but a live target is set only for ATTACK on the server. Stopping navigation drops
     * the path from the previous order.
     */
    public void savedCommand(final Order next, final UUID target) {
        order = next;
        attackId = target;
        waitAt = blockPosition();
        final Entity entity = target != null && level() instanceof ServerLevel level
                ? level.getEntity(target)
                : null;
        setTarget(next == Order.ATTACK && entity instanceof LivingEntity living ? living : null);
        navigation.stop();
    }

    @Override
    public boolean usesEquipment() { return true; }

    @Override
    public boolean rangedAiming() {
        return entityData.get(AIM);
    }

    @Override
    public void rangedAiming(final boolean aiming) {
        entityData.set(AIM, aiming);
    }

    /**
     * Looks the owner up in the server's player list first, then in this level. Returns null on
     * the client or when no owner is recorded.
     */
    private ServerPlayer ownerPlayer() {
        if (!(level() instanceof ServerLevel level) || ownerId == null) return null;
        final ServerPlayer player = level.getServer().getPlayerList().getPlayer(ownerId);
        return player != null ? player
                : level.getPlayerByUUID(ownerId) instanceof ServerPlayer local ? local : null;
    }

    @Override
    public boolean aiPaused() {
        // A missing owner pauses the clone, which disables the order-gated goals, canAttack and
        // the server part of tick.
        return super.aiPaused() || ownerPlayer() == null;
    }

    @Override
    public boolean isOwnedBy(final LivingEntity owner) {
        return ownerId != null && owner.getUUID().equals(ownerId);
    }

    @Override
    public Component equipmentTitle() {
        return Component.literal(getName().getString() + " · Clone " + number);
    }

    @Override
    public InteractionResult mobInteract(final Player player, final InteractionHand hand) {
        return CompanionEquipmentMenu.open(this, player)
                ? InteractionResult.SUCCESS.withoutItem()
                : InteractionResult.PASS;
    }

    @Override
    public boolean followForFlight() {
        return order() == Order.FOLLOW;
    }

    public boolean shouldTryTeleportToOwner() {
        return !aiPaused()
                && order() == Order.FOLLOW
                && getOwner() != null
                && distanceToSqr(getOwner()) > 2_500.0;
    }

    @Override
    public boolean canAttack(final LivingEntity target) {
        // Excludes the owner and every clone sharing this owner id. Under WAIT, targets must lie
        // within 6 blocks (36 = 6²) of the wait spot's centre, unless no spot is set.
        return !aiPaused()
                && super.canAttack(target)
                && !isOwnedBy(target)
                && !(target instanceof DuplicationClone clone && Objects.equals(ownerId, clone.ownerId))
                && (order() != Order.WAIT || waitAt == null
                        || waitAt.distToCenterSqr(target.position()) <= 36.0);
    }

    @Override
    protected void rebuildGoals() {
        super.rebuildGoals();
        // The inherited follow and sit goals and all target goals are replaced by versions that
        // check the clone's order.
        goalSelector.removeAllGoals(goal -> goal instanceof FollowOwnerGoal
                || goal instanceof SitWhenOrderedToGoal);
        targetSelector.removeAllGoals(goal -> true);
        goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.0, 6.0F, 2.0F) {
            @Override
            public boolean canUse() {
                return !aiPaused() && order() == Order.FOLLOW && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !aiPaused() && order() == Order.FOLLOW && super.canContinueToUse();
            }
        });
        // Walk back to the spot where the wait order was given
        goalSelector.addGoal(3, new Goal() {
            {
                setFlags(EnumSet.of(Flag.MOVE));
            }

            @Override
            public boolean canUse() {
                return !aiPaused()
                        && order() == Order.WAIT
                        && getTarget() == null
                        && waitAt != null
                        && waitAt.distToCenterSqr(position()) > 2.0;
            }

            @Override
            public void tick() {
                navigation.moveTo(
                        waitAt.getX() + 0.5,
                        waitAt.getY(),
                        waitAt.getZ() + 0.5,
                        1.0);
            }
        });
        goalSelector.addGoal(2, new HumanFlightGoal(this));
        targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                return !aiPaused() && order() == Order.FOLLOW && super.canUse();
            }
        });
        targetSelector.addGoal(2, new OwnerHurtTargetGoal(this) {
            @Override
            public boolean canUse() {
                return !aiPaused() && order() == Order.FOLLOW && super.canUse();
            }
        });
        // Retaliation applies under FOLLOW and WAIT but not ATTACK, so the commanded target is not
        // replaced by whoever strikes the clone.
        targetSelector.addGoal(3, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                return !aiPaused() && order() != Order.ATTACK && super.canUse();
            }
        });
    }

    @Override
    public void tick() {
        // An alive server clone that the ledger rejects is dismissed before the rest of the tick.
        if (!level().isClientSide() && isAlive() && !CloneLedger.valid(this)) dismiss();
        if (isAlive()) CloneLedger.applyPending(this);
        super.tick();
        if (!(level() instanceof ServerLevel level) || !isAlive() || aiPaused()) return;
        final ServerPlayer owner = ownerPlayer();
        // owner is not null here, because aiPaused already returned for a missing owner. If
        // Duplication is no longer active, the owner's clones are cleared.
        if (!Duplication.active(owner)) {
            CloneLedger.clear(owner);
            return;
        }
        if (order() == Order.ATTACK) {
            final Entity target = attackId == null ? null : level.getEntity(attackId);
            // A living target is pursued while canAttack allows it. A found entity that is dead or
            // not living reverts the clone to FOLLOW. A target that cannot be found leaves the
            // ATTACK order unchanged.
            if (target instanceof LivingEntity living
                    && living.isAlive()) {
                if (canAttack(living)) setTarget(living);
            } else if (target != null) {
                command(Order.FOLLOW, null);
            }
        }
        // Drops a target once it leaves the wait radius or otherwise fails canAttack.
        if (order() == Order.WAIT && getTarget() != null && !canAttack(getTarget())) {
            setTarget(null);
        }
        // teleport returns the entity in the owner's dimension, and that new instance is then
        // placed near the owner.
        if (order() == Order.FOLLOW && owner.level() != level) {
            final var moved = teleport(new TeleportTransition(
                    owner.level(),
                    owner.position(),
                    Vec3.ZERO,
                    getYRot(),
                    getXRot(),
                    TeleportTransition.DO_NOTHING));
            if (moved instanceof DuplicationClone clone) clone.tryToTeleportToOwner();
        }
    }

    @Override
    protected void dropAllDeathLoot(final ServerLevel level, final DamageSource source) {
        // Each slot is emptied before its stack is dropped, so the item exists only as the dropped
        // entity. Carried inventory follows.
        for (final EquipmentSlot slot : EquipmentSlot.values()) {
            final ItemStack stack = getItemBySlot(slot);
            setItemSlot(slot, ItemStack.EMPTY);
            if (!stack.isEmpty()) spawnAtLocation(level, stack);
        }
        dropInventory(level);
    }

    public void dismiss() {
        if (!isAlive()) return;
        // Invulnerability is cleared and health set to zero before die, so the kill goes through
        // on a clone marked invulnerable.
        setInvulnerable(false);
        setHealth(0.0F);
        die(damageSources().genericKill());
    }

    @Override
    public void die(final DamageSource source) {
        super.die(source);
        // The ledger entry is removed only on the server and only if the clone is actually dead
        // after super.die.
        if (!level().isClientSide() && isDeadOrDying()) CloneLedger.forget(this);
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (ownerId != null) output.store("CloneOwner", UUIDUtil.CODEC, ownerId);
        if (attackId != null) output.store("CloneTarget", UUIDUtil.CODEC, attackId);
        output.putString("CloneOrder", order().name());
        output.putInt("CloneNumber", number);
        if (waitAt != null) output.store("CloneWait", BlockPos.CODEC, waitAt);
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        super.readAdditionalSaveData(input);
        ownerId = input.read("CloneOwner", UUIDUtil.CODEC).orElse(null);
        attackId = input.read("CloneTarget", UUIDUtil.CODEC).orElse(null);
        // Defaults on load: number 1, an unknown or missing order name becomes FOLLOW, and a
        // missing wait spot becomes the clone's current block.
        number = input.getIntOr("CloneNumber", 1);
        order = Arrays.stream(Order.values())
                .filter(value -> value.name().equals(input.getStringOr("CloneOrder", "FOLLOW")))
                .findFirst()
                .orElse(Order.FOLLOW);
        waitAt = input.read("CloneWait", BlockPos.CODEC).orElse(blockPosition());
    }
}

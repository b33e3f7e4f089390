/*
 * A tamable humanoid companion that ages in server game time from a stored birth tick and grows
 * from child to adult size over 18 years. It also keeps two parent UUIDs with a trust score for
 * each, a list of controller UUIDs, and a timed fear of one entity. updateAge turns clock() minus
 * birthTime into the synced AGE value, which clients use to resize, and copies the derived
 * development into genome attachments. mobInteract sends a player's click through a fixed order of
 * checks: equipment menu, repeat-click guard, aging apple, buying loyalty, feeding, and then, for
 * owners only, weapon handoff or the follow/stay toggle. Ownership combines parent status,
 * controllers, trust, fear and disguises checked through AppearanceIdentityAbility. hurtServer
 * exposes disguises, lowers parent trust, starts fear and can rally nearby Human parents against
 * the attacker.
 */
package net.fenvilia.entity;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AttributeFormula;
import net.fenvilia.power.ability.utility.AppearanceIdentityAbility;
import net.fenvilia.research.GeneticResearchEvents;

public final class Human extends HumanoidCompanion {
    /**
     * Eighty thousand ticks make one year, so the 18-year cap is 1,440,000 ticks, the same figure
     * used for the default birth offset and for the clamp in advanceBiologicalTime.
     */
    public static final long TICKS_PER_YEAR = 80_000L;

    /**
     * TEEN_AGE gates attacking, ranged weapons and buying loyalty, and it is the age below which
     * the fear goal makes a child flee. STAY_RADIUS is the home radius set when ordered to stay.
     */
    public static final int TEEN_AGE = 13,
            STAY_RADIUS = 16;

    /**
     * Equal to about 0.316. readAdditionalSaveData swaps a stored base speed of exactly 0.25 for
     * this value.
     */
    public static final double BASE_MOVEMENT_SPEED = Math.sqrt(0.1D);

    /**
     * Synced so that the client, whose clock() returns 0, still knows the age and can compute body
     * scale and dimensions.
     */
    private static final EntityDataAccessor<Float> AGE = SynchedEntityData.defineId(Human.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> VANILLA_SKIN = SynchedEntityData.defineId(Human.class,
            EntityDataSerializers.BOOLEAN),
            RANGED_AIM = SynchedEntityData.defineId(Human.class, EntityDataSerializers.BOOLEAN);

    /**
     * Passed to configure for every child set up through initializeChild.
     */
    private static final CompanionSettings SETTINGS = new CompanionSettings(20D, 2D, BASE_MOVEMENT_SPEED,
            0, true, true, true, true, false, true, false, false,
            6D, 2D, List.of());

    /**
     * feared is only acted on while clock() is below fearUntil, so a past fearUntil switches fear
     * off without clearing feared.
     */
    private UUID firstParent, secondParent, feared;
    private boolean playerParent, loyaltyReplaced;
    /**
     * Players who command this human apart from its parents. Replaced by a fresh list in
     * replaceLoyalty and on load, and merged from the parents in initializeChild.
     */
    private List<UUID> controllers = new ArrayList<>();
    private UUID lastInteractor;

    /**
     * A disguised entity this human wrongly treats as its owner. getOwner returns it only while
     * deceivedBy still holds, and drops it otherwise.
     */
    private EntityReference<LivingEntity> perceivedFollower;
    /**
     * Maps an attacker's UUID to the disguise session it was caught in. deceivedBy rejects a
     * disguise whose session matches, so only a new session can fool it again.
     */
    private final Map<UUID, Long> exposedDisguises = new HashMap<>();
    /**
     * Starts at -10 so that even at tickCount 0 the gap is 10, which is past the 4-tick repeat
     * guard in mobInteract.
     */
    private int lastInteractionTick = -10;

    /**
     * Trust runs from 0 to 100, and 50 is the threshold used by peacefulWith and deceivedBy.
     */
    private int firstTrust = 100, secondTrust = 100;

    /**
     * The default birth is 1,440,000 ticks before now, so a newly created human starts at 18
     * years. A fearUntil of 0 means no fear is active.
     */
    private long birthTime = clock() - 1_440_000L, fearUntil;

    /**
     * Caches the last height so that updateAge calls refreshDimensions only when the height
     * changes by 0.01 or more.
     */
    private float lastHeight;

    /**
     * Set when ordered to stay. The stroll goal rejects destinations farther than 16 blocks (256
     * squared) from it.
     */
    private BlockPos stayCenter;

    public Human(EntityType<? extends Human> type, Level level) {
        super(type, level);
        setSkinProfile(ResolvableProfile.createResolved(new GameProfile(getUUID(), "Human")));
        rebuildGoals();
        setCanPickUpLoot(true);
        setPersistenceRequired();
    }

    @Override
    protected void rebuildGoals() {
        // Goals run only on the server, so the client keeps an empty goal set.
        if (level().isClientSide()) {
            return;
        }

        super.rebuildGoals();
        // Removes the inherited sit and stroll goals. The stroll is added back below with a
        // stay-radius limit.
        goalSelector.removeAllGoals(goal -> goal instanceof SitWhenOrderedToGoal ||
                goal instanceof WaterAvoidingRandomStrollGoal);

        // Only humans under 13 flee, and only from the currently feared entity before fearUntil,
        // within 12 blocks, at speeds 1.2 or 1.6.
        goalSelector.addGoal(0, new AvoidEntityGoal<>(this, LivingEntity.class, 12F, 1.2D, 1.6D,
                entity -> ageYears() < TEEN_AGE && entity.getUUID().equals(feared) && clock() < fearUntil));
        goalSelector.addGoal(2, new BreedGoal(this, 1D));
        goalSelector.addGoal(1, new MoveTowardsRestrictionGoal(this, 1D));
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 1D) {
            @Override
            protected Vec3 getPosition() {
                Vec3 candidate = super.getPosition();
                // A candidate is kept when there is no stay center or it lies within 16 blocks of
                // it. Returning null makes the stroll skip this attempt.
                return candidate == null || stayCenter == null ||
                        stayCenter.distToCenterSqr(candidate) <= 256D ? candidate : null;
            }
        });
        goalSelector.addGoal(2, new HumanFlightGoal(this));
    }

    /**
     * Picks up only ranged weapons, and only while the main hand does not already hold one.
     */
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        return HumanRangedGoal.ranged(stack) && !HumanRangedGoal.ranged(getMainHandItem());
    }

    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack current, EquipmentSlot slot) {
        // A ranged candidate replaces the main-hand item only if that item is not ranged. Other
        // slots and items follow the default rule.
        if (slot == EquipmentSlot.MAINHAND && HumanRangedGoal.ranged(candidate)) {
            return !HumanRangedGoal.ranged(current);
        }
        return super.canReplaceCurrentItem(candidate, current, slot);
    }

    @Override
    protected boolean expires() {
        return false;
    }

    public boolean shouldTryTeleportToOwner() {
        LivingEntity owner = getOwner();
        // 2,500 is 50 squared, so a teleport is tried only when an owner exists and is at least 50
        // blocks away. getOwner may return null for an untrusted owner.
        return owner != null && distanceToSqr(owner) >= 2_500D;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Adult age, vanilla skin and no aiming are the defaults until initializeChild or a load
        // changes them.
        builder.define(AGE, 18f).define(VANILLA_SKIN, true).define(RANGED_AIM, false);
    }

    public long clock() {
        // Uses overworld time so that age keeps counting the same way in every dimension. On the
        // client it returns 0, which is why age is read from synced data.
        return level() instanceof ServerLevel server ? server.getServer().overworld().getGameTime() : 0L;
    }

    public float ageYears() {
        return entityData.get(AGE);
    }

    public boolean usesVanillaSkin() {
        return entityData.get(VANILLA_SKIN);
    }

    @Override
    public boolean usesEquipment() {
        return true;
    }

    @Override
    public boolean canUseRangedWeapons() {
        return ageYears() >= TEEN_AGE;
    }

    @Override
    public boolean rangedAiming() {
        return entityData.get(RANGED_AIM);
    }

    @Override
    public void rangedAiming(boolean aiming) {
        entityData.set(RANGED_AIM, aiming);
    }

    @Override
    public double flightNavigationSpeed() {
        int level = PlayerAttachments.get(this, "fenvilia:attribute/flight");
        // The flight attachment level goes through AttributeFormula, scaled by development. The
        // speed is the square root of 2 plus that result, so a result of 2 gives a speed of 2.
        return Math.sqrt(2D + AttributeFormula.calculate(level, development(), 10D));
    }

    @Override
    protected float getFlyingSpeed() {
        // A fixed 0.3 applies only in the state set by flying(true), which uses flying navigation
        // with gravity off.
        if (navigation instanceof FlyingPathNavigation && isNoGravity()) {
            return 0.3F;
        }
        return super.getFlyingSpeed();
    }

    public void setAgeYears(float years) {
        // Clamps to 0 to 18 years and back-dates the birth. For example, 5 years gives birthTime =
        // now - 400,000.
        birthTime = clock() - Math.round(Math.clamp(years, 0F, 18F) * TICKS_PER_YEAR);
        updateAge();
    }

    public void advanceBiologicalTime(int ticks) {
        // Moves the birth back by ticks, or forward for negative ticks, keeping total age between
        // 0 and 1,440,000 ticks. An 18-year-old therefore stays 18.
        long age = Math.clamp(clock() - birthTime + ticks, 0L, 1_440_000L);
        birthTime = clock() - age;
        updateAge();
    }

    public float development() {
        // Runs from 0.05 at birth to 1.0 at 18. At 9 years it is 0.05 + 0.95 × 0.5 = 0.525.
        return 0.05F + 0.95F * ageYears() / 18F;
    }

    public float bodyScale() {
        // Runs from 0.2 at birth to 1.0 at 18, and is 0.6 at 9 years.
        return 0.2F + 0.8F * ageYears() / 18F;
    }

    public boolean isParent(LivingEntity entity) {
        return entity != null && (entity.getUUID().equals(firstParent) || entity.getUUID().equals(secondParent));
    }

    public int trust(LivingEntity entity) {
        // Non-parents always count as 100, so trust limits only ever bite on parents.
        return entity.getUUID().equals(firstParent) ? firstTrust : entity.getUUID().equals(secondParent) ?
                secondTrust : 100;
    }

    public boolean peacefulWith(LivingEntity entity) {
        // Peaceful means not currently targeted, not feared while fear lasts, and either loyalty
        // replaced, not a parent, or a parent with trust of at least 50. A parent who hits twice
        // drops from 100 to 40 and stops being peaceful.
        return getTargetUnchecked() != entity && (!entity.getUUID().equals(feared) || clock() >= fearUntil) &&
                (loyaltyReplaced || !isParent(entity) || trust(entity) >= 50);
    }

    /**
     * After this, the given player is the sole controller, and parent claims are ignored in
     * isOwnedBy, deceivedBy and canAttack. Fear, targets and stay orders are cleared.
     */
    public void replaceLoyalty(Player owner) {
        loyaltyReplaced = true;
        controllers = new ArrayList<>(List.of(owner.getUUID()));
        setOwner(owner);
        setTame(true, false);
        setTarget(null);
        setLastHurtByMob(null);
        feared = null;
        fearUntil = 0L;
        stayCenter = null;
        clearHome();
        setOrderedToSit(false);
        getNavigation().stop();
    }

    /**
     * Both parents must be non-null because their UUIDs are read at once. Setting the birth to now
     * makes the child age 0 on the updateAge call at the end.
     */
    public void initializeChild(LivingEntity first, LivingEntity second) {
        firstParent = first.getUUID();
        secondParent = second.getUUID();
        birthTime = clock();
        // Remembers a player parent even after that player goes offline. hasPlayerParent checks
        // it.
        playerParent = first instanceof Player || second instanceof Player;

        // The skin and configuration come from one parent picked at random.
        LivingEntity skinParent = getRandom().nextBoolean() ? first : second;
        configure(skinParent, "family", SETTINGS);
        entityData.set(VANILLA_SKIN, skinParent instanceof Human human && human.usesVanillaSkin());

        controllers.clear();
        for (LivingEntity parent : List.of(first, second)) {
            if (parent instanceof Player) {
                controllers.add(parent.getUUID());
            } else if (parent instanceof Human human) {
                controllers.addAll(human.controllers);
            }
        }
        // Stream.toList gives an unmodifiable list, so it is wrapped again because mobInteract
        // adds to controllers. distinct keeps the first order.
        controllers = new ArrayList<>(controllers.stream().distinct().toList());

        // The owner is the first parent if that parent is a player, otherwise that Human's owner.
        // Only if this is null does the second parent get the same test.
        LivingEntity owner = first instanceof Player ? first : first instanceof Human h ? h.getOwner() : null;
        if (owner == null) {
            owner = second instanceof Player ? second : second instanceof Human h ? h.getOwner() : null;
        }
        if (owner != null) {
            setOwner(owner);
        }

        setOrderedToSit(false);
        setCustomName(Component.literal("Child of " + first.getName().getString() + " and " +
                second.getName().getString()));
        updateAge();
    }

    @Override
    public boolean isOwnedBy(LivingEntity entity) {
        // Parents, unless loyalty was replaced, and controllers count only while peaceful. A
        // successful disguise counts as ownership without the peace check.
        return entity != null && (((!loyaltyReplaced && isParent(entity)) || controllers.contains(entity.getUUID()))
                && peacefulWith(entity) || deceivedBy(entity));
    }

    public boolean deceivedBy(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        AppearanceIdentityAbility.Identity disguise = AppearanceIdentityAbility.identity(entity);
        // Not fooled when there is no disguise or when its session was already exposed by an
        // attack.
        if (disguise == null || Objects.equals(exposedDisguises.get(entity.getUUID()), disguise.session())) {
            return false;
        }
        // Looking like a parent works only before loyalty is replaced and while that parent's
        // trust is at least 50. Looking like any controller always works.
        return (!loyaltyReplaced && (AppearanceIdentityAbility.resembles(entity, firstParent) && firstTrust >= 50 ||
                AppearanceIdentityAbility.resembles(entity, secondParent) && secondTrust >= 50)) ||
                controllers.stream().anyMatch(id -> AppearanceIdentityAbility.resembles(entity, id));
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // A human with its own loyalty never attacks its own child unless the child is targeting
        // it.
        if (!loyaltyReplaced && target instanceof Human child &&
                child.isParent(this) && child.getTarget() != this) {
            return false;
        }
        // Attackers must be 13 or older, and the target must be either not an owner or not
        // peaceful.
        return ageYears() >= TEEN_AGE && (!isOwnedBy(target) || !peacefulWith(target)) &&
                super.canAttack(target);
    }

    @Override
    public LivingEntity getOwner() {
        // A disguised follower takes priority over the real owner for as long as the deception
        // holds.
        if (perceivedFollower != null) {
            LivingEntity perceived = EntityReference.getLivingEntity(perceivedFollower, level());
            if (perceived != null && deceivedBy(perceived)) {
                return perceived;
            }
            perceivedFollower = null;
        }
        LivingEntity owner = super.getOwner();
        // The real owner is hidden while not peaceful, for example a parent whose trust is below
        // 50.
        return owner != null && peacefulWith(owner) ? owner : null;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The equipment menu is checked first and takes the whole click when it opens.
        if (CompanionEquipmentMenu.open(this, player)) {
            return InteractionResult.SUCCESS.withoutItem();
        }

        ItemStack stack = player.getItemInHand(hand);
        // Ignores a repeat click from the same player within 4 ticks, such as both hands firing in
        // the same tick.
        if (!level().isClientSide() && player.getUUID().equals(lastInteractor) &&
                tickCount - lastInteractionTick < 4) {
            return InteractionResult.SUCCESS.withoutItem();
        }
        // Each enchanted golden apple adds one year until 18, and setAgeYears also clamps the
        // result.
        if (stack.is(Items.ENCHANTED_GOLDEN_APPLE) && ageYears() < 18F) {
            if (!level().isClientSide()) {
                recordInteraction(player);
                setAgeYears(ageYears() + 1F);
                stack.consume(1, player);
                player.sendSystemMessage(Component.literal("Age: " + ageYears()));
            }
            return InteractionResult.SUCCESS.withoutItem();
        }

        // Buying loyalty needs age 13 or more, no controllers and no player parent. It costs one
        // netherite ingot or 64 diamonds, and a stack of 64 or more diamonds loses exactly 64.
        if (ageYears() >= TEEN_AGE && controllers.isEmpty() && !hasPlayerParent() &&
                (stack.is(Items.NETHERITE_INGOT) || stack.is(Items.DIAMOND) && stack.getCount() >= 64)) {
            if (!level().isClientSide()) {
                recordInteraction(player);
                controllers.add(player.getUUID());
                setOwner(player);
                setTame(true, false);
                setOrderedToSit(false);
                stayCenter = null;
                clearHome();
                stack.consume(stack.is(Items.DIAMOND) ? 64 : 1, player);
                player.sendSystemMessage(Component.literal("This human now follows you."));
            }
            return InteractionResult.SUCCESS.withoutItem();
        }

        // Any item with a food component counts. A parent feeding it gains 20 trust, capped at
        // 100.
        if (isFood(stack)) {
            if (!level().isClientSide()) {
                recordInteraction(player);
                if (isParent(player)) {
                    if (player.getUUID().equals(firstParent)) {
                        firstTrust = Math.min(100, firstTrust + 20);
                    } else {
                        secondTrust = Math.min(100, secondTrust + 20);
                    }
                }
                heal(2F);
                // Feeding by anyone with trust of at least 50, which covers every non-parent, ends
                // targeting and fear.
                if (trust(player) >= 50) {
                    setTarget(null);
                    feared = null;
                }
                // Only adults that are peaceful toward the feeder breed. They report the family
                // cooldown while it lasts, or otherwise leave any stay order and fall in love.
                if (level() instanceof ServerLevel server && ageYears() >= 18F && peacefulWith(player)) {
                    if (FamilyService.remainingTicks(this, server) > 0L) {
                        FamilyService.reportCooldown(player, this, server);
                    } else if (canFallInLove()) {
                        setOrderedToSit(false);
                        stayCenter = null;
                        clearHome();
                        setInLove(player);
                    }
                }
                stack.consume(1, player);
                GeneticResearchEvents.fed(this);
            }
            return InteractionResult.SUCCESS.withoutItem();
        }

        // Every action below this point needs ownership, disguises included.
        if (!isOwnedBy(player)) {
            return InteractionResult.PASS;
        }

        // Hands over one copy of the weapon with a drop chance of 1 and returns the old main-hand
        // item to the player's inventory.
        if (HumanRangedGoal.ranged(stack) && ageYears() >= TEEN_AGE) {
            if (!level().isClientSide()) {
                recordInteraction(player);
                ItemStack old = getMainHandItem();
                setItemSlot(EquipmentSlot.MAINHAND, stack.copyWithCount(1));
                setDropChance(EquipmentSlot.MAINHAND, 1F);
                stack.consume(1, player);
                if (!old.isEmpty()) {
                    player.getInventory().placeItemBackInInventory(old);
                }
            }
            return InteractionResult.SUCCESS.withoutItem();
        }

        if (!level().isClientSide()) {
            recordInteraction(player);
            // A click on a human that is following makes it stay, homed within 16 blocks of its
            // current spot. A click otherwise makes it follow. A disguised player only becomes the
            // perceived follower, and the real owner is kept.
            boolean alreadyFollowing = getOwner() == player && !isOrderedToSit();
            if (deceivedBy(player)) {
                perceivedFollower = EntityReference.of(player);
            } else {
                perceivedFollower = null;
                setOwner(player);
            }
            setOrderedToSit(alreadyFollowing);
            stayCenter = alreadyFollowing ? blockPosition() : null;
            if (stayCenter == null) {
                clearHome();
            } else {
                setHomeTo(stayCenter, STAY_RADIUS);
            }
            navigation.stop();
            setTarget(null);
            jumping = false;
            player.sendSystemMessage(Component.literal(alreadyFollowing ? "Stay" : "Follow"));
        }
        return InteractionResult.SUCCESS.withoutItem();
    }

    private boolean hasPlayerParent() {
        if (!(level() instanceof ServerLevel server)) {
            return false;
        }
        // A player parent counts if either parent is online or the stored playerParent flag is
        // set.
        return firstParent != null && server.getServer().getPlayerList().getPlayer(firstParent) != null ||
                secondParent != null && server.getServer().getPlayerList().getPlayer(secondParent) != null ||
                playerParent;
    }

    @Override
    void flying(boolean flying) {
        if (flying) {
            navigation = new FlyingPathNavigation(this, level());
            moveControl = new FlyingMoveControl(this, 20, true);
        } else {
            navigation.stop();
            navigation = new GroundPathNavigation(this, level());
            moveControl = new MoveControl(this);
        }
        setNoGravity(flying);
    }

    private void recordInteraction(Player player) {
        lastInteractor = player.getUUID();
        lastInteractionTick = tickCount;
    }

    public boolean canMate(Animal other) {
        // Both humans must be in love, eligible for a family and peaceful toward each other.
        return other instanceof Human human && other != this && level() instanceof ServerLevel server &&
                isInLove() && human.isInLove() && FamilyService.eligible(this, server) &&
                FamilyService.eligible(human, server) && peacefulWith(human) && human.peacefulWith(this);
    }

    public void spawnChildFromBreeding(ServerLevel level, Animal other) {
        // Love is reset only when a child is actually created.
        if (other instanceof Human human && canMate(human) &&
                FamilyService.createChild(this, human, level) != null) {
            resetLove();
            human.resetLove();
        }
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.has(DataComponents.FOOD);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A disguised attacker dealing positive damage is exposed before damage is applied, and
        // any perceived follower is dropped.
        if (amount > 0F && source.getEntity() instanceof LivingEntity attacker) {
            AppearanceIdentityAbility.Identity disguise = AppearanceIdentityAbility.identity(attacker);
            if (disguise != null) {
                exposedDisguises.put(attacker.getUUID(), disguise.session());
                perceivedFollower = null;
            }
        }
        boolean accepted = super.hurtServer(level, source, amount);
        // When an accepted hit comes from a parent, trust falls by 30, floored at 0, and fear
        // lasts 400 ticks. Because feared was just set, peacefulWith is false here, so any child
        // aged 13 or more targets that parent.
        if (accepted && !loyaltyReplaced && source.getEntity() instanceof LivingEntity attacker && isParent(attacker)) {
            if (attacker.getUUID().equals(firstParent)) {
                firstTrust = Math.max(0, firstTrust - 30);
            } else {
                secondTrust = Math.max(0, secondTrust - 30);
            }
            setOrderedToSit(false);
            stayCenter = null;
            clearHome();
            feared = attacker.getUUID();
            fearUntil = clock() + 400L;
            if (ageYears() >= TEEN_AGE && !peacefulWith(attacker)) {
                setTarget(attacker);
            }
        }

        if (accepted && amount > 0F && source.getEntity() instanceof LivingEntity attacker) {
            // Living Human parents within 32 blocks (1,024 squared) are rallied: those aged 13 or
            // more with their own loyalty, not the attacker themselves. Each fears and targets the
            // attacker.
            for (UUID id : new UUID[]{firstParent, secondParent}) {
                if (id != null && level.getEntity(id) instanceof Human parent && parent != attacker &&
                        parent.isAlive() && !parent.loyaltyReplaced && parent.ageYears() >= TEEN_AGE &&
                        parent.distanceToSqr(this) <= 1_024D) {
                    parent.setOrderedToSit(false);
                    parent.stayCenter = null;
                    parent.clearHome();
                    parent.feared = attacker.getUUID();
                    parent.fearUntil = parent.clock() + 400L;
                    parent.setLastHurtByMob(attacker);
                    parent.setTarget(attacker);
                }
            }
        }
        return accepted;
    }

    /**
     * An adult measures 0.6 by 1.8 with eyes at 1.62. A newborn, at scale 0.2, measures 0.5 by
     * 0.76 with eyes at 0.644.
     */
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        float scale = bodyScale();
        return EntityDimensions.scalable(Math.max(0.5F, 0.6F * scale), 0.5F + 1.3F * scale)
                .withEyeHeight(0.4F + 1.22F * scale);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Clients resize here when the synced age arrives.
        if (AGE.equals(accessor)) {
            refreshDimensions();
        }
    }

    public void updateAge() {
        // Age is a float number of years clamped to 0 to 18. The height uses the same formula as
        // getDefaultDimensions.
        entityData.set(AGE, Math.clamp((clock() - birthTime) / (float) TICKS_PER_YEAR, 0F, 18F));
        float height = 0.5F + 1.3F * bodyScale();
        if (Math.abs(height - lastHeight) >= 0.01F) {
            lastHeight = height;
            refreshDimensions();
        }
        // When genome data exists, development is pushed to four attribute groups, written only
        // when the value has changed.
        if (GenomeData.has(this)) {
            for (String group : List.of("offense", "defense", "agility", "speed")) {
                String key = "fenvilia:" + group + "/development";
                if (Float.compare(PlayerAttachments.get(this, key), development()) != 0) {
                    PlayerAttachments.set(this, key, development());
                }
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Age is refreshed on the first tick and then every 20 ticks on the server.
        if (!level().isClientSide() && (tickCount == 1 || tickCount % 20 == 0)) {
            updateAge();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (firstParent != null) {
            output.store("FirstParent", UUIDUtil.CODEC, firstParent);
        }
        if (secondParent != null) {
            output.store("SecondParent", UUIDUtil.CODEC, secondParent);
        }
        output.store("FamilyControllers", UUIDUtil.CODEC.listOf(), controllers);
        output.putBoolean("PlayerParent", playerParent);
        output.putBoolean("LoyaltyReplaced", loyaltyReplaced);
        output.putBoolean("VanillaSkin", usesVanillaSkin());
        if (stayCenter != null) {
            output.store("StayCenter", BlockPos.CODEC, stayCenter);
        }
        output.putLong("BirthGameTime", birthTime);
        // The year length is saved so that a later load can rescale the age if this length
        // changes.
        output.putLong("AgeYearTicks", TICKS_PER_YEAR);
        output.putInt("FirstTrust", firstTrust);
        output.putInt("SecondTrust", secondTrust);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setCanPickUpLoot(true);
        firstParent = input.read("FirstParent", UUIDUtil.CODEC).orElse(null);
        secondParent = input.read("SecondParent", UUIDUtil.CODEC).orElse(null);
        controllers = new ArrayList<>(input.read("FamilyControllers", UUIDUtil.CODEC.listOf()).orElse(List.of()));
        playerParent = input.getBooleanOr("PlayerParent", false);
        loyaltyReplaced = input.getBooleanOr("LoyaltyReplaced", false);
        entityData.set(VANILLA_SKIN, input.getBooleanOr("VanillaSkin", false));
        stayCenter = input.read("StayCenter", BlockPos.CODEC).orElse(null);
        if (stayCenter != null) {
            setHomeTo(stayCenter, STAY_RADIUS);
        }
        // Only a base speed of exactly 0.25 is replaced, so other stored speeds are kept.
        if (getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue() == 0.25D) {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(BASE_MOVEMENT_SPEED);
        }
        // Saves without a stored year length are read with the older length
        long savedYearTicks = Math.max(1L, input.getLongOr("AgeYearTicks", 240_000L));
        // A missing birth time means an adult of 18 saved years.
        long savedBirthTime = input.getLongOr("BirthGameTime", clock() - 18L * savedYearTicks);
        // Age is converted to years with the saved length and re-expressed in the current one. For
        // example, 480,000 ticks at 240,000 per year is 2 years, so birthTime becomes now minus
        // 160,000.
        double years = Math.clamp((clock() - savedBirthTime) / (double) savedYearTicks, 0D, 18D);
        birthTime = clock() - Math.round(years * TICKS_PER_YEAR);
        // Stored trust is clamped back into the 0 to 100 range, and a missing value means full
        // trust.
        firstTrust = Math.clamp(input.getIntOr("FirstTrust", 100), 0, 100);
        secondTrust = Math.clamp(input.getIntOr("SecondTrust", 100), 0, 100);
        updateAge();
    }
}

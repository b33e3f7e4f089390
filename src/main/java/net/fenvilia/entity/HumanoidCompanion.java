/*
 * A tamable humanoid mob that stands in for its owner. configure applies a CompanionSettings: skin
 * profile, name, health, damage, speed and optionally copied equipment. Goals are not added in
 * registerGoals but in rebuildGoals, which runs from the constructor, configure and loading, so
 * the current settings decide which goals exist. Players viewing the equipment menu pause the AI,
 * and a lifetime countdown discards the entity once it expires. Inventory, settings, skin, channel
 * and countdown are all written to and read from save data. Hooks such as usesEquipment and
 * rangedAiming return fixed defaults in this class.
 */
package net.fenvilia.entity;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AttributeFormula;

public class HumanoidCompanion extends TamableAnimal {
    /**
     * Kept in synched entity data so client copies of the entity see the same skin profile as the
     * server.
     */
    private static final EntityDataAccessor<ResolvableProfile> PROFILE =
            SynchedEntityData.defineId(HumanoidCompanion.class, EntityDataSerializers.RESOLVABLE_PROFILE);

    private CompanionSettings settings = CompanionSettings.DEFAULT;
    private String channel = "default";
    /**
     * Server ticks left before discard. It only matters while expires() is true, and configure and
     * loading overwrite it.
     */
    private int remaining = 3_600;

    public HumanoidCompanion(EntityType<? extends HumanoidCompanion> type, Level level) {
        super(type, level);
        // registerGoals is left empty because Mob's constructor calls it before this class's
        // fields, including settings, are assigned. Goals are built here instead, once the fields
        // exist.
        rebuildGoals();
    }

    public static AttributeSupplier.Builder attributes() {
        return TamableAnimal.createAnimalAttributes().add(Attributes.MAX_HEALTH, 100)
                .add(Attributes.ATTACK_DAMAGE, 8)
                .add(Attributes.MOVEMENT_SPEED, 0.4)
                .add(Attributes.FOLLOW_RANGE, 32);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The placeholder profile named "Steve" stays until configure or loaded data replaces it.
        builder.define(PROFILE, ResolvableProfile.createUnresolved("Steve"));
    }

    @Override
    protected void registerGoals() {
    }

    public void configure(LivingEntity owner, String channel, CompanionSettings settings) {
        this.channel = channel;
        this.settings = settings;
        // A lifetime of 0 or less makes expires() false, so the countdown is ignored.
        remaining = settings.lifetime();
        setOwner(owner);
        setTame(true, false);
        setPersistenceRequired();
        if (owner instanceof Player player) {
            // A player owner gives its own resolved profile. A companion owner passes on its
            // profile, so companions made from companions keep the original skin. Any other owner
            // leaves the default.
            entityData.set(PROFILE, ResolvableProfile.createResolved(player.getGameProfile()));
        } else if (owner instanceof HumanoidCompanion companion) {
            entityData.set(PROFILE, companion.skinProfile());
        }
        setCustomName(owner.getName());
        setCustomNameVisible(settings.showName());
        // Max health is raised before health is set because setHealth clamps to the current
        // maximum. Setting 200 health while the max was still 100 would leave 100.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(settings.health());
        setHealth((float) settings.health());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(settings.damage());
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(settings.speed());
        setInvulnerable(settings.invulnerable());
        setNoGravity(settings.noGravity());
        if (settings.copyEquipment()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Copies are used so later changes to the owner's items don't reach the companion.
                // A drop chance of 0 keeps the copies from dropping on death.
                setItemSlot(slot, owner.getItemBySlot(slot).copy());
                setDropChance(slot, 0);
            }
        }
        rebuildGoals();
    }

    public void copyAttributesFrom(LivingEntity owner) {
        // Walks every registered attribute and skips any that this entity or the owner lacks. For
        // the rest it copies the base value and replaces this entity's modifiers with the owner's,
        // added as permanent so they are saved. Clearing first keeps repeated calls from stacking
        // modifiers or colliding with modifier ids already present. Healing at the end fills the
        // companion up to the newly copied maximum.
        for (Holder.Reference<Attribute> attribute : BuiltInRegistries.ATTRIBUTE.listElements().toList()) {
            AttributeInstance target = getAttribute(attribute);
            if (target == null) {
                continue;
            }
            AttributeInstance source = owner.getAttribute(attribute);
            if (source == null) {
                continue;
            }
            target.setBaseValue(source.getBaseValue());
            target.removeModifiers();
            for (AttributeModifier modifier : source.getModifiers()) {
                target.addPermanentModifier(modifier);
            }
        }
        setHealth(getMaxHealth());
    }

    protected void rebuildGoals() {
        // Clears every goal first so that rebuilding after a settings change doesn't leave goals
        // from the old settings.
        goalSelector.removeAllGoals(goal -> true);
        targetSelector.removeAllGoals(goal -> true);
        goalSelector.addGoal(0, new FloatGoal(this) {
            @Override
            public boolean canUse() {
                return !aiPaused() && super.canUse();
            }
        });
        goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        // This pause goal shares priority 0 with FloatGoal but only runs while the AI is paused.
        // By claiming MOVE, LOOK and JUMP it blocks later goals that need those flags. Each tick
        // it also stops pathing, drops the target and ends item use.
        goalSelector.addGoal(0, new Goal() {
            {
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
            }

            @Override
            public boolean canUse() {
                return aiPaused();
            }

            @Override
            public void tick() {
                navigation.stop();
                setTarget(null);
                stopUsingItem();
            }
        });
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1, true) {
            @Override
            public boolean canUse() {
                return !aiPaused() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !aiPaused() && super.canContinueToUse();
            }
        });
        // usesEquipment is always false in this class, so the ranged goal, which sits at priority
        // 1 ahead of melee at 2, is only added when an override returns true.
        if (usesEquipment()) {
            goalSelector.addGoal(1, new HumanRangedGoal(this));
        }
        // Following, wandering and both kinds of target selection are added only when the matching
        // settings flags are on.
        if (settings.followOwner()) {
            goalSelector.addGoal(3, new FollowOwnerGoal(this, 1, (float) settings.followStart(),
                    (float) settings.followStop()));
        }
        if (settings.wander()) {
            goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 1));
        }
        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        if (settings.defendOwner()) {
            targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
            targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        }
        if (settings.retaliate()) {
            targetSelector.addGoal(3, new HurtByTargetGoal(this));
        }
    }

    /**
     * Holds 36 slots. They are saved one slot at a time and dropped on death.
     */
    private final SimpleContainer inventory = new SimpleContainer(36);
    /**
     * Holds the UUIDs of players who have the equipment menu open; the AI is paused while any are
     * present. Because it is a set, two opens by one player followed by one close leave it empty
     * and resume the AI.
     */
    private final Set<UUID> equipmentViewers = new HashSet<>();

    public SimpleContainer inventory() {
        return inventory;
    }

    public boolean usesEquipment() {
        return false;
    }

    public boolean canUseRangedWeapons() {
        return usesEquipment();
    }

    public boolean rangedAiming() {
        return false;
    }

    public void rangedAiming(boolean aiming) {
    }

    public boolean aiPaused() {
        return !equipmentViewers.isEmpty();
    }

    /**
     * Only opening clears navigation, target and item use. Closing just removes the viewer, and
     * normal goals resume once the set is empty.
     */
    public void equipmentViewer(Player player, boolean open) {
        if (open) {
            equipmentViewers.add(player.getUUID());
        } else {
            equipmentViewers.remove(player.getUUID());
        }
        if (open) {
            navigation.stop();
            setTarget(null);
            stopUsingItem();
        }
    }

    public Component equipmentTitle() {
        return getName();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        dropInventory(level);
    }

    protected void dropInventory(ServerLevel level) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            // Taking each stack out with removeItemNoUpdate empties the slot, so the dropped items
            // are not also kept in the inventory.
            ItemStack stack = inventory.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                spawnAtLocation(level, stack);
            }
        }
    }

    public boolean followForFlight() {
        return !isOrderedToSit();
    }

    public double flightNavigationSpeed() {
        // The formula is given the stored flight attribute, the agility development value and 10,
        // and the square root is taken of the result plus 2. A formula result of 0 gives about
        // 1.41.
        return Math.sqrt(2 + AttributeFormula.calculate((int) PlayerAttachments.get(this,
                "fenvilia:attribute/flight"), (float) PlayerAttachments.get(this, "fenvilia:agility/development"),
                10));
    }

    void flying(boolean active) {
        // Stops the old navigation before replacing it so its path does not carry over. Flying
        // swaps in flying navigation, a flying move control with a maximum turn of 20 that hovers
        // in place, and no gravity. Landing restores ground navigation, the default move control
        // and gravity.
        navigation.stop();
        navigation = active ? new FlyingPathNavigation(this, level()) : new GroundPathNavigation(this, level());
        moveControl = active ? new FlyingMoveControl(this, 20, true) : new MoveControl(this);
        setNoGravity(active);
    }

    @Override
    protected float getFlyingSpeed() {
        // The fixed 0.3 applies only while flying navigation is active and gravity is off.
        return navigation instanceof FlyingPathNavigation && isNoGravity() ? 0.3F : super.getFlyingSpeed();
    }

    public String channel() {
        return channel;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Opening the equipment menu takes priority. Players who don't own the companion otherwise
        // get default handling, and the owner's click toggles sitting.
        if (CompanionEquipmentMenu.open(this, player)) {
            return InteractionResult.SUCCESS.withoutItem();
        }
        if (!isOwnedBy(player)) {
            return super.mobInteract(player, hand);
        }
        if (!level().isClientSide()) {
            // Only the server changes state. Toggling to sit or follow also stops jumping, pathing
            // and targeting, and the overlay says "Stay" or "Follow".
            setOrderedToSit(!isOrderedToSit());
            jumping = false;
            navigation.stop();
            setTarget(null);
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.sendOverlayMessage(Component.literal(isOrderedToSit() ? "Stay" : "Follow"));
            }
        }
        return InteractionResult.SUCCESS.withoutItem();
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // Returns no offspring; together with isFood always returning false, the companion cannot
        // be bred.
        return null;
    }

    public ResolvableProfile skinProfile() {
        return entityData.get(PROFILE);
    }

    protected void setSkinProfile(ResolvableProfile profile) {
        entityData.set(PROFILE, profile);
    }

    protected boolean expires() {
        return settings.lifetime() > 0;
    }

    @Override
    public void tick() {
        super.tick();
        // Counts down only on the server. With a lifetime of 100, the companion is discarded on
        // the 100th tick after configure.
        if (!level().isClientSide() && expires() && --remaining <= 0) {
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // Each slot is stored under its own key, from "CompanionInventory0" to
            // "CompanionInventory35"; OPTIONAL_CODEC lets empty stacks be written too.
            output.store("CompanionInventory" + slot, ItemStack.OPTIONAL_CODEC, inventory.getItem(slot));
        }
        output.store("CompanionSettings", CompanionSettings.CODEC, settings);
        output.store("SkinProfile", ResolvableProfile.CODEC, skinProfile());
        output.putString("CompanionChannel", channel);
        output.putInt("RemainingTicks", remaining);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            inventory.setItem(slot, input.read("CompanionInventory" + slot, ItemStack.OPTIONAL_CODEC)
                    .orElse(ItemStack.EMPTY));
        }
        // Settings are read before the countdown and before rebuildGoals because both depend on
        // them. A missing countdown falls back to the full lifetime, and a missing profile keeps
        // the current one.
        settings = input.read("CompanionSettings", CompanionSettings.CODEC).orElse(CompanionSettings.DEFAULT);
        entityData.set(PROFILE, input.read("SkinProfile", ResolvableProfile.CODEC).orElse(skinProfile()));
        channel = input.getStringOr("CompanionChannel", "default");
        remaining = input.getIntOr("RemainingTicks", settings.lifetime());
        rebuildGoals();
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return false;
    }

    public boolean wantsToAttack(LivingEntity target, LivingEntity owner) {
        // Refuses to attack the owner, anything allied to the owner, and any tamable animal the
        // owner owns; every other target is allowed.
        return target != owner && !owner.isAlliedTo(target)
                && (!(target instanceof TamableAnimal pet) || !pet.isOwnedBy(owner));
    }
}

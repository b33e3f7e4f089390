// Stand-in for Minecraft's Mob: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class Mob extends net.minecraft.world.entity.LivingEntity {
    /**
     * Nothing here reads this flag, so a no-AI mob still runs goals and navigation, unlike
     * Minecraft, where it stops thinking.
     */
    private boolean noAi;

    /** Stops or restarts the mob's own goals and movement. */
    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /** Hits the target for this mob's attack damage; true when it was hurt. */
    public boolean doHurtTarget(net.minecraft.server.level.ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt && target instanceof LivingEntity living) { lastHurtMob = living; lastHurtMobTimestamp = tickCount; }
        return hurt;
    }

    /**
     * Replaces this mob by a new one of {@code type} at the same place, keeping its name, persistence
     * and, as the parameters say, its equipment and loot pickup; null when this mob is gone or the
     * type makes nothing.
     */
    public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, java.util.function.Consumer<T> afterConversion) {
        if (isRemoved()) return null;
        T converted = type.create(level(), EntitySpawnReason.CONVERSION);
        if (converted == null) return null;
        converted.setPos(position());
        converted.setYRot(getYRot());
        converted.setXRot(getXRot());
        converted.setCustomName(getCustomName());
        if (isPersistenceRequired()) converted.setPersistenceRequired();
        if (params.keepEquipment()) for (EquipmentSlot slot : EquipmentSlot.values()) converted.setItemSlot(slot, getItemBySlot(slot));
        if (params.preserveCanPickUpLoot()) converted.setCanPickUpLoot(canPickUpLoot());
        afterConversion.accept(converted);
        level().addFreshEntity(converted);
        discard();
        return converted;
    }

    /** Experience dropped on death. */
    protected int xpReward;

    /** A mob's death drops its experience only when a player hurt it. */
    @Override
    protected int getExperienceReward(net.minecraft.server.level.ServerLevel level, Entity killer) {
        return getLastHurtByPlayer() != null ? xpReward : 0;
    }

    private final net.minecraft.world.entity.ai.Brain<Mob> brain = new net.minecraft.world.entity.ai.Brain<>();

    /** The mob's memories. */
    public net.minecraft.world.entity.ai.Brain<?> getBrain() {
        return this.brain;
    }
    protected final net.minecraft.world.entity.ai.goal.GoalSelector goalSelector = new net.minecraft.world.entity.ai.goal.GoalSelector();

    public final net.minecraft.world.entity.ai.goal.GoalSelector targetSelector = new net.minecraft.world.entity.ai.goal.GoalSelector();

    protected net.minecraft.world.entity.ai.navigation.PathNavigation navigation;

    protected net.minecraft.world.entity.ai.control.MoveControl moveControl;

    protected net.minecraft.world.entity.ai.control.LookControl lookControl;

    private LivingEntity target;

    private boolean persistenceRequired;

    private boolean canPickUpLoot;

    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);

    private net.minecraft.core.BlockPos homePosition;

    private int homeRadius = -1;

    /** For stand-in subclasses that are built without a type or level. */
    protected Mob() {
        super();
        this.navigation = new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, null);
        this.moveControl = new net.minecraft.world.entity.ai.control.MoveControl(this);
        this.lookControl = new net.minecraft.world.entity.ai.control.LookControl(this);
    }

    protected Mob(EntityType<? extends Mob> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.navigation = new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level);
        this.moveControl = new net.minecraft.world.entity.ai.control.MoveControl(this);
        this.lookControl = new net.minecraft.world.entity.ai.control.LookControl(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    protected void registerGoals() {
    }

    public net.minecraft.world.entity.ai.navigation.PathNavigation getNavigation() {
        return navigation;
    }

    public net.minecraft.world.entity.ai.control.LookControl getLookControl() {
        return lookControl;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public LivingEntity getTargetUnchecked() {
        return target;
    }

    /** Takes a new target (null for none), as listeners of NeoForge's change-target event leave it; cancelled, the target stays. */
    public void setTarget(LivingEntity target) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        // Chances are stored but never used, so no equipment drops on death here, unlike
        // Minecraft.
        dropChances.put(slot, chance);
    }

    /** Nothing happens on interaction unless a subclass handles it. */
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** The living step; a mob that may pick up loot then takes the items it touches and wants. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (level() instanceof net.minecraft.server.level.ServerLevel level && canPickUpLoot() && isAlive()) {
            for (net.minecraft.world.entity.item.ItemEntity item : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    getBoundingBox().inflate(1.0, 0.0, 1.0))) {
                if (!item.isRemoved() && !item.getItem().isEmpty() && wantsToPickUp(level, item.getItem())) pickUpItem(level, item);
            }
        }
    }

    /** Whether the mob wants to pick up {@code stack}: when it may hold it in place of its main-hand item. */
    public boolean wantsToPickUp(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        return canReplaceCurrentItem(stack, getItemBySlot(EquipmentSlot.MAINHAND), EquipmentSlot.MAINHAND);
    }

    /** Takes one of the item into the main hand; what the hand held drops. */
    protected void pickUpItem(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.item.ItemEntity entity) {
        net.minecraft.world.item.ItemStack current = getItemBySlot(EquipmentSlot.MAINHAND);
        if (!canReplaceCurrentItem(entity.getItem(), current, EquipmentSlot.MAINHAND)) return;
        if (!current.isEmpty()) spawnAtLocation(level, current);
        setItemSlot(EquipmentSlot.MAINHAND, entity.getItem().split(1));
        if (entity.getItem().isEmpty()) entity.discard();
    }

    /** A picked-up item only replaces an empty slot. */
    protected boolean canReplaceCurrentItem(net.minecraft.world.item.ItemStack candidate, net.minecraft.world.item.ItemStack current, EquipmentSlot slot) {
        // Minecraft also lets a better weapon or armor replace a held one; this stub only fills
        // empty slots.
        return current.isEmpty();
    }

    public void setHomeTo(net.minecraft.core.BlockPos position, int radius) {
        this.homePosition = position;
        this.homeRadius = radius;
    }

    public void clearHome() {
        this.homePosition = null;
        this.homeRadius = -1;
    }

    public boolean hasHome() {
        return homeRadius != -1;
    }

    public net.minecraft.core.BlockPos getHomePosition() {
        return homePosition;
    }

    public boolean isWithinHome() {
        return !hasHome() || homePosition.distToCenterSqr(position()) < (double) homeRadius * homeRadius;
    }

    /** Mobs run their goals on the server each tick. */
    @Override
    public void tick() {
        super.tick();
    }

    /** The mob's thinking, run on the server from the living tick: target goals, then the other goals, then a step where they sent it. */
    @Override
    protected void serverAiStep() {
        // Minecraft also ticks the move, look and jump controls here; this stub leaves them idle.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
    }

    /** A player right-clicked the mob: the mob's own interaction handles it. */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        // Minecraft handles leashing and spawn eggs before the mob's own interaction; this stub
        // goes straight to it.
        return mobInteract(player, hand);
    }

    /** The player fed or used {@code stack} on the mob: one item is used up (not in creative). */
    protected void usePlayerItem(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        stack.consume(1, player);
    }

}

// Stand-in for Minecraft's LivingEntity: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class LivingEntity extends net.minecraft.world.entity.Entity {
    /** The stack being used, and the ticks left until its use completes. */
    protected net.minecraft.world.item.ItemStack useItem = net.minecraft.world.item.ItemStack.EMPTY;
    protected int useItemRemaining;
    /** Entities recently struck by a kinetic (charged) weapon, with the game time of the hit. */
    private it.unimi.dsi.fastutil.objects.Object2LongMap<Entity> recentKineticEnemies = new it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap<>();
    /** Set once the entity's death has been handled. */
    protected boolean dead;
    /** Bit 1: using an item; bit 2: using it with the off hand; bit 4: spin attack. */
    private byte livingEntityFlags;

    protected void setLivingEntityFlag(int flag, boolean value) {
        // Kept in a plain field here; the game keeps these flags in synced entity data.
        livingEntityFlags = (byte) (value ? livingEntityFlags | flag : livingEntityFlags & ~flag);
    }

    /** How far the arm swing has got at the partial tick, from 0 to 1; a swing lasts 6 ticks. */
    public float getAttackAnim(float partialTick) {
        if (!swinging) return 0.0F;
        // Always 6 ticks here; in the game Haste shortens a swing and Mining Fatigue lengthens it.
        return Math.min(1.0F, (Math.max(swingTime, 0) + partialTick) / 6.0F);
    }

    /** The item this entity attacks with: its main-hand item. */
    public net.minecraft.world.item.ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    /** Ticks left until the item in use is done. */
    public int getUseItemRemainingTicks() {
        return isUsingItem() ? useItemRemaining : 0;
    }

    /** The item in use when it blocks attacks (a raised shield), otherwise null. */
    public net.minecraft.world.item.ItemStack getItemBlockingWith() {
        net.minecraft.world.item.ItemStack using = getUseItem();
        // No raise delay here; the game blocks only once the blocking item's delay has passed.
        return isUsingItem() && !using.isEmpty() && using.get(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS) != null ? using : null;
    }

    /** A slot's stack changed from {@code before} to {@code after}; the equip sound is not played by the stand-in. */
    public void onEquipItem(EquipmentSlot slot, net.minecraft.world.item.ItemStack before, net.minecraft.world.item.ItemStack after) {
    }

    /** The item in {@code slot} broke: tells the level, whose watchers show the break (events 47 to 52). */
    public void onEquippedItemBroken(net.minecraft.world.item.Item item, EquipmentSlot slot) {
        if (level() == null) return;
        byte event = switch (slot) {
            case MAINHAND -> 47;
            case OFFHAND -> 48;
            case HEAD -> 49;
            case CHEST -> 50;
            case LEGS -> 51;
            default -> 52;
        };
        level().broadcastEntityEvent(this, event);
    }

    /**
     * One tick of item use: stops when the hand no longer holds the item or a listener of NeoForge's
     * use tick event cancels it (listeners may change the ticks left); completes when the time is up.
     */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        net.minecraft.world.item.ItemStack held = getItemInHand(getUsedItemHand());
        if (held.isEmpty() || held.getItem() != useItem.getItem()) {
            stopUsingItem();
            return;
        }
        useItem = held;
        var tick = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining));
        if (tick.isCanceled()) {
            stopUsingItem();
            return;
        }
        useItemRemaining = tick.getDuration();
        ticksUsingItem++;
        // The item's per-tick use hook is not run here, and items used on release, such as a
        // crossbow, complete too, unlike the game.
        if (--useItemRemaining == 0 && level() != null && !level().isClientSide()) completeUsingItem();
    }

    /**
     * The use ran its time: the item's finishing work gives the stack the hand holds afterwards,
     * which listeners of NeoForge's finish event may replace; the use ends.
     */
    protected void completeUsingItem() {
        net.minecraft.world.InteractionHand hand = getUsedItemHand();
        net.minecraft.world.item.ItemStack using = useItem;
        net.minecraft.world.item.ItemStack before = using.copy();
        net.minecraft.world.item.ItemStack result = using.getItem().finishUsingItem(using, level(), this);
        result = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, before, useItemRemaining, result)).getResultStack();
        stopUsingItem();
        if (result != using) setItemInHand(hand, result);
    }

    @Override
    public void setSprinting(boolean sprinting) {
        // No sprint speed boost here; the game adds 30% movement speed while sprinting.
        super.setSprinting(sprinting);
    }

    /** The entity's own movement step: server AI (none while dying), a jump off the ground when jumping, then travel. */
    public void aiStep() {
        if (level() == null) return;
        if (!level().isClientSide() && !isDeadOrDying()) serverAiStep();
        // No jump delay here; the game waits 10 ticks between jumps while jump is held.
        if (jumping && onGround()) jumpFromGround();
        travel(net.minecraft.world.phys.Vec3.ZERO);
    }

    /** Server-side thinking; plain living entities have none. */
    protected void serverAiStep() {
    }

    /** Moves through the air (or along the ground) and updates the walk animation. */
    public void travel(net.minecraft.world.phys.Vec3 input) {
        travelInAir(input);
        calculateEntityAnimation(false);
    }

    /** Friction from the block below (on the ground), drag, gravity, then the move itself. */
    private void travelInAir(net.minecraft.world.phys.Vec3 input) {
        float friction = onGround()
                ? level().getBlockState(net.minecraft.core.BlockPos.containing(getX(), getY() - 0.5, getZ())).getBlock().getFriction()
                : 1.0F;
        float drag = friction * 0.91F;
        float speed = onGround()
                ? (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) * (0.21600002F / (friction * friction * friction))
                : getFlyingSpeed();
        if (input.lengthSqr() > 1.0E-7) {
            double yaw = Math.toRadians(getYRot());
            net.minecraft.world.phys.Vec3 dir = input.lengthSqr() > 1.0 ? input.normalize() : input;
            setDeltaMovement(getDeltaMovement().add((dir.x * Math.cos(yaw) - dir.z * Math.sin(yaw)) * speed, dir.y * speed,
                    (dir.z * Math.cos(yaw) + dir.x * Math.sin(yaw)) * speed));
        }
        move(MoverType.SELF, getDeltaMovement());
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * drag, (motion.y - getGravity()) * 0.98F, motion.z * drag);
    }
    /** The entity's armour points: its armour attribute, rounded down. */
    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR));
    }

    private net.minecraft.world.entity.player.Player lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;

    /** The player that last hurt this entity, while it is remembered. */
    public net.minecraft.world.entity.player.Player getLastHurtByPlayer() {
        // Never forgotten here; the game counts the memory time down, then clears the player.
        return this.lastHurtByPlayer;
    }

    /** Remembers the player that hurt this entity for {@code memoryTime} ticks. */
    public void setLastHurtByPlayer(net.minecraft.world.entity.player.Player player, int memoryTime) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerMemoryTime = memoryTime;
    }
    /** Swings the arm of {@code hand}. */
    public void swing(net.minecraft.world.InteractionHand hand) {
        this.swing(hand, false);
    }

    /**
     * Lets go of the item being used (a drawn bow fires): unless a listener of NeoForge's use stop
     * event cancels it, which leaves the use going, the item is released and the use ends.
     */
    public void releaseUsingItem() {
        net.minecraft.world.item.ItemStack using = getUseItem();
        if (!using.isEmpty()) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Stop(this, using, useItemRemaining)).isCanceled()) return;
            using.getItem().releaseUsing(using, level(), this, useItemRemaining);
        }
        stopUsingItem();
    }
    /** The limb swing of walking. */
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    /** Whether this is a baby; adults unless a subclass says otherwise. */
    public boolean isBaby() {
        return false;
    }

    /** Updates the walk animation from the last move (vertical movement counts when asked). */
    protected void calculateEntityAnimation(boolean vertical) {
        double dx = getX() - xo;
        double dy = vertical ? getY() - yo : 0.0;
        double dz = getZ() - zo;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        walkAnimation.update(Math.min(distance * 4.0F, 1.0F), 0.4F, 1.0F);
    }
    /** Ticks since death. */
    public int deathTime;

    /** Ticks left of the hurt animation. */
    public int hurtTime;

    /** Ticks left during which new damage is ignored. */
    public int invulnerableTime;

    /** Whether the arm is swinging, and which. */
    public boolean swinging;

    public net.minecraft.world.InteractionHand swingingArm;

    /** Ticks into the current arm swing; -1 right after a swing starts, before its first tick. */
    public int swingTime;

    /** Living entities can be picked while they are not removed. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** Starts swinging the arm of {@code hand}; the update is not sent, as there is no client. */
    public void swing(net.minecraft.world.InteractionHand hand, boolean updateSelf) {
        // Restarts even mid-swing here; the game restarts only past half a swing.
        swinging = true;
        swingingArm = hand;
        swingTime = -1;
    }

    /** Whether nothing solid stands between this entity's eyes and {@code target}'s eyes. */
    public boolean hasLineOfSight(Entity target) {
        // No distance limit here; the game sees nothing beyond 128 blocks.
        if (target.level() != level()) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(getEyePosition(), target.getEyePosition(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    protected LivingEntity lastHurtMob;
    /** The tick count when this entity last hurt a mob, and when a mob last hurt it. */
    protected int lastHurtMobTimestamp, lastHurtByMobTimestamp;

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    /**
     * The world's damage on the server: with its eyes under water the entity uses up its air, then drowns for 2 each second (air comes back 4 a tick out of water); in
     * powder snow it freezes over 140 ticks, and frozen through, freezing hurts 1 every 40 ticks.
     */
    private void environmentDamage(net.minecraft.server.level.ServerLevel level) {
        boolean invulnerable = this instanceof net.minecraft.world.entity.player.Player player && player.getAbilities().invulnerable;
        if (isUnderWater() && !invulnerable) {
            // Water Breathing, Respiration and water-breathing types are not spared here, unlike
            // the game.
            setAirSupply(getAirSupply() - 1);
            if (getAirSupply() == -20) {
                setAirSupply(0);
                hurtServer(level, damageSources().drown(), 2.0F);
            }
        } else if (getAirSupply() < getMaxAirSupply()) setAirSupply(Math.min(getMaxAirSupply(), getAirSupply() + 4));
        isInPowderSnow = getInBlockState().is(net.minecraft.world.level.block.Blocks.POWDER_SNOW);
        // Leather gear and freeze-immune types are not spared here, unlike the game.
        boolean canFreeze = !isSpectator();
        setTicksFrozen(isInPowderSnow && canFreeze ? Math.min(140, getTicksFrozen() + 1) : Math.max(0, getTicksFrozen() - 2));
        if (tickCount % 40 == 0 && getTicksFrozen() >= 140 && canFreeze) hurtServer(level, damageSources().freeze(), 1.0F);
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    /** Remembers the entity this one just hurt (a living one), and when. */
    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = tickCount;
    }

    /** Drops nothing extra unless a subclass does. */
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, boolean recentlyHit) {
    }

    /**
     * Drops the loot, the equipment and the experience of a death; the items are collected first
     * and reach the level unless a listener of NeoForge's drops event cancels it.
     */
    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source) {
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> previous = captureDrops(new java.util.ArrayList<>());
        // No loot table is rolled here; the game also drops mob experience only after a recent
        // player hit.
        dropCustomDeathLoot(level, source, lastHurtByMob != null);
        dropEquipment(level);
        int experience = getExperienceReward(level, source.getEntity());
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops = captureDrops(previous);
        if (experience > 0) {
            experience = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent(this, experience)).getDroppedExperience();
            net.minecraft.world.entity.ExperienceOrb.award(level, position(), experience);
        }
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, drops)).isCanceled()) {
            drops.forEach(level::addFreshEntity);
        }
    }

    /** Drops what the entity wears and holds on death; plain living entities drop none of it. */
    protected void dropEquipment(net.minecraft.server.level.ServerLevel level) {
    }

    /** The experience a death drops; none unless a subclass gives some. */
    protected int getExperienceReward(net.minecraft.server.level.ServerLevel level, Entity killer) {
        return 0;
    }

    /** Living entities fall by their gravity attribute (0.08 a tick by default). */
    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.GRAVITY);
    }

    /** Below the bottom of the world a living entity is hurt by the void, 4 a tick, until it dies. */
    @Override
    protected void onBelowWorld() {
        if (level() instanceof net.minecraft.server.level.ServerLevel level) hurtServer(level, damageSources().fellOutOfWorld(), 4.0F);
    }

    /** Air movement per tick when not walking. */
    protected float getFlyingSpeed() {
        return 0.02F;
    }

    private boolean fallFlying;

    /** Whether the entity is gliding (elytra flight). */
    public boolean isFallFlying() {
        return fallFlying;
    }

    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes = new java.util.HashMap<>();

    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> effects = new java.util.LinkedHashMap<>();

    private float health = Float.NaN;

    private float absorption;

    private int arrowCount;

    private LivingEntity lastHurtByMob;

    private net.minecraft.world.InteractionHand usedHand;

    private int ticksUsingItem;

    protected boolean jumping;

    public float yBodyRot;

    public float yBodyRotO;

    public float yHeadRot;

    public float yHeadRotO;

    /** For stand-in subclasses that are built without a type or level. */
    protected LivingEntity() {
        super();
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** The entity's instance of an attribute; made on first use from the type's supplied base value, or the attribute's default. */
    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, key -> {
            var instance = new net.minecraft.world.entity.ai.attributes.AttributeInstance(key, changed -> {});
            var supplier = getType() == null ? null : net.minecraft.world.entity.ai.attributes.DefaultAttributes.getSupplier(getType());
            instance.setBaseValue(supplier == null ? key.value().getDefaultValue() : supplier.getBaseValue(key));
            return instance;
        });
    }

    public double getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public float getHealth() {
        if (Float.isNaN(health)) health = getMaxHealth();
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // No NeoForge heal event is posted here, unlike the game.
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float absorption) {
        // Not capped by the max-absorption attribute here, unlike the game.
        this.absorption = Math.max(0.0F, absorption);
    }

    public float getScale() {
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.SCALE);
    }

    /**
     * NeoForge's damage events frame the hit: the incoming event may cancel or change it, the
     * pre event may change what is dealt, the post event reports it. Armour and toughness, then
     * the Resistance effect, take their shares (which the incoming event's reduction modifiers
     * change). Absorption is used up first, then health; reaching zero health is death.
     */
    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        // invulnerableTime is never used here; the game ignores a hit within its hurt cooldown
        // unless it is stronger, and also handles shields, Fire Resistance and knockback.
        if (isInvulnerable() || isDeadOrDying() || amount <= 0.0F) return false;
        if (source.getEntity() instanceof net.minecraft.world.entity.player.Player player) setLastHurtByPlayer(player, 100);
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        var incoming = bus.post(new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled() || incoming.getAmount() <= 0.0F) return false;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        var armorStep = net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ARMOR;
        var effectStep = net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.MOB_EFFECTS;
        var reductions = new java.util.EnumMap<net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction, Float>(armorStep.getDeclaringClass());
        float damage = incoming.getAmount();
        if (!source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) {
            // The game's armour formula: the armour counts less the harder the hit and the less its toughness, never under a fifth of it nor over 20 points, each point 4%.
            double armor = getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR), toughness = getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS);
            float share = (float) (damage * Math.min(20.0, Math.max(armor * 0.2, armor - damage / (2.0 + toughness / 4.0))) / 25.0);
            reductions.put(armorStep, Math.clamp(incoming.modifyReduction(armorStep, share), 0.0F, damage));
            damage -= reductions.get(armorStep);
        }
        // Protection enchantments take no share here, unlike the game.
        var resistance = getEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
        if (resistance != null) {
            // Resistance takes a fifth of what is left a level, all of it from level 5.
            reductions.put(effectStep, Math.clamp(incoming.modifyReduction(effectStep, damage * Math.min(1.0F, (resistance.getAmplifier() + 1) * 0.2F)), 0.0F, damage));
            damage -= reductions.get(effectStep);
        }
        var pre = bus.post(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre(this, source, damage));
        float dealt = Math.max(0.0F, pre.getNewDamage());
        float absorbed = Math.min(absorption, dealt);
        absorption -= absorbed;
        setHealth(getHealth() - (dealt - absorbed));
        bus.post(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, amount, dealt, dealt - absorbed, reductions));
        int tenths = Math.round((dealt - absorbed) * 10.0F);
        if (tenths > 0 && this instanceof net.minecraft.world.entity.player.Player player) player.awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.DAMAGE_TAKEN), tenths);
        if (tenths > 0 && source.getEntity() instanceof net.minecraft.world.entity.player.Player player) player.awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.DAMAGE_DEALT), tenths);
        // No totem of undying is checked here, unlike the game.
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Dies unless a listener of NeoForge's death event cancels it (which leaves the entity as it is);
     * on the server the entity then drops its loot. A dead entity is removed 20 ticks later.
     */
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        health = 0.0F;
        dead = true;
        if (level() instanceof net.minecraft.server.level.ServerLevel level) dropAllDeathLoot(level, source);
    }

    /** Killed outright, as by {@code /kill}: damage of the generic kill source beyond any health. */
    @Override
    public void kill(net.minecraft.server.level.ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** One tick of being dead: after 20 ticks a dead entity other than a player (which waits to respawn) is removed. */
    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved() && level() != null && !level().isClientSide()
                && !(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
    }

    /** Pushes the entity away from the direction ({@code x}, {@code z}), less its knockback resistance; NeoForge's knockback event may change or cancel it. */
    public void knockback(double strength, double x, double z) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent(this, (float) strength));
        if (event.isCanceled()) return;
        strength = event.getStrength();
        strength *= 1.0 - getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
        // A too-short direction gives no knockback here; the game picks a tiny random one instead.
        if (strength <= 0.0 || x * x + z * z < 1.0E-5) return;
        hurtMarked = true;
        net.minecraft.world.phys.Vec3 push = new net.minecraft.world.phys.Vec3(x, 0.0, z).normalize().scale(strength);
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity entity) {
        this.lastHurtByMob = entity;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.item.ItemStack before = equipment.put(slot, stack);
        onEquipItem(slot, before == null ? net.minecraft.world.item.ItemStack.EMPTY : before, stack);
    }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return getItemBySlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        setItemSlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public net.minecraft.world.item.ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    private net.minecraft.core.BlockPos sleepingPos;

    /** Whether the entity lies in a bed. */
    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** The item in the hand on that arm: the main hand on the main arm. */
    public net.minecraft.world.item.ItemStack getItemHeldByArm(HumanoidArm arm) {
        return getMainArm() == arm ? getMainHandItem() : getOffhandItem();
    }

    /** No handedness is kept in the stand-in: the main arm is the right. */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    /** Starts using the item in the hand, for as long as NeoForge's use start event leaves it (cancelled: no use). */
    public void startUsingItem(net.minecraft.world.InteractionHand hand) {
        if (getItemInHand(hand).isEmpty() || usedHand != null) return;
        var start = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, getItemInHand(hand), getItemInHand(hand).getUseDuration(this)));
        if (start.isCanceled()) return;
        usedHand = hand;
        ticksUsingItem = 0;
        useItem = getItemInHand(hand);
        useItemRemaining = start.getDuration();
        setLivingEntityFlag(1, true);
        setLivingEntityFlag(2, hand == net.minecraft.world.InteractionHand.OFF_HAND);
    }

    public boolean isUsingItem() {
        return usedHand != null;
    }

    public net.minecraft.world.InteractionHand getUsedItemHand() {
        return usedHand == null ? net.minecraft.world.InteractionHand.MAIN_HAND : usedHand;
    }

    public net.minecraft.world.item.ItemStack getUseItem() {
        return usedHand == null ? net.minecraft.world.item.ItemStack.EMPTY : getItemInHand(usedHand);
    }

    public int getTicksUsingItem() {
        return usedHand == null ? 0 : ticksUsingItem;
    }

    public void stopUsingItem() {
        usedHand = null;
        ticksUsingItem = 0;
        useItem = net.minecraft.world.item.ItemStack.EMPTY;
        useItemRemaining = 0;
        setLivingEntityFlag(1, false);
    }

    public int getArrowCount() {
        return arrowCount;
    }

    public void setArrowCount(int count) {
        this.arrowCount = count;
    }

    /** The saved form of an active effect: its id, amplifier and remaining ticks. */
    private static final com.mojang.serialization.Codec<net.minecraft.world.effect.MobEffectInstance> EFFECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    net.minecraft.world.effect.MobEffect.CODEC.fieldOf("id").forGetter(net.minecraft.world.effect.MobEffectInstance::getEffect),
                    com.mojang.serialization.Codec.INT.fieldOf("amplifier").forGetter(net.minecraft.world.effect.MobEffectInstance::getAmplifier),
                    com.mojang.serialization.Codec.INT.fieldOf("duration").forGetter(net.minecraft.world.effect.MobEffectInstance::getDuration)
            ).apply(i, (effect, amplifier, duration) -> new net.minecraft.world.effect.MobEffectInstance(effect, duration, amplifier)));

    /** Saves the entity's health and, as the game does, its active effects. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        // Only health, effects (id, amplifier, duration) and equipment are saved here; the game
        // also saves absorption, attributes and more.
        output.putFloat("Health", getHealth());
        if (!effects.isEmpty()) output.store("active_effects", EFFECT_CODEC.listOf(), java.util.List.copyOf(effects.values()));
        // The worn and held items by slot name (a player's main hand is its inventory's).
        java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> worn = new java.util.EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!getItemBySlot(slot).isEmpty() && !(slot == EquipmentSlot.MAINHAND && this instanceof net.minecraft.world.entity.player.Player)) worn.put(slot, getItemBySlot(slot));
        }
        if (!worn.isEmpty()) output.store("equipment", com.mojang.serialization.Codec.unboundedMap(EquipmentSlot.CODEC, net.minecraft.world.item.ItemStack.CODEC), worn);
    }

    /** Adds the effect, as {@link #addEffect(net.minecraft.world.effect.MobEffectInstance, Entity)} with no source. */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    private void addEffectModifiers(net.minecraft.world.effect.MobEffectInstance effect) {
        effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> getAttribute(attribute).addTransientModifier(modifier));
    }

    private void removeEffectModifiers(net.minecraft.world.effect.MobEffectInstance effect) {
        effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> getAttribute(attribute).removeModifier(modifier.id()));
    }

    /**
     * Adds the effect unless NeoForge's applicable event (or the game's rules) refuse it: NeoForge's
     * added event is posted, then a new effect starts (its attribute changes and start hook), or an
     * effect already there takes over a stronger or longer instance. Returns whether anything changed.
     */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        net.minecraft.world.effect.MobEffectInstance old = effects.get(effect.getEffect());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            effects.put(effect.getEffect(), effect);
            addEffectModifiers(effect);
            effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
            return true;
        }
        if (!old.update(effect)) return false;
        removeEffectModifiers(old);
        addEffectModifiers(old);
        return true;
    }

    /** Puts the effect in place as it is, with no events, as a client takes the server's effects; its attribute changes follow. */
    public void forceAddEffect(net.minecraft.world.effect.MobEffectInstance effect, Entity source) {
        net.minecraft.world.effect.MobEffectInstance old = effects.put(effect.getEffect(), effect);
        if (old != null) removeEffectModifiers(old);
        addEffectModifiers(effect);
    }

    /** Takes the effect away with no events, as a client does when the server removed it; the removed instance, or null. */
    public net.minecraft.world.effect.MobEffectInstance removeEffectNoUpdate(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        net.minecraft.world.effect.MobEffectInstance removed = effects.remove(effect);
        if (removed != null) removeEffectModifiers(removed);
        return removed;
    }

    /** Whether the effect may be applied: NeoForge's applicable event decides, and by default it may. */
    public boolean canBeAffected(net.minecraft.world.effect.MobEffectInstance effect) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable(this, effect));
        // Only the event decides here; the game also refuses some effects to some entity types by
        // tag.
        return event.getResult() != net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY;
    }

    /**
     * One server tick of the active effects: each ticks and counts down; one that runs out is
     * removed unless a listener of NeoForge's expired event cancels it.
     */
    protected void tickEffects() {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        for (net.minecraft.world.effect.MobEffectInstance effect : java.util.List.copyOf(effects.values())) {
            if (effects.get(effect.getEffect()) != effect || effect.tickServer(level, this)) continue;
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Expired(this, effect)).isCanceled()) continue;
            if (effects.remove(effect.getEffect(), effect)) removeEffectModifiers(effect);
        }
    }

    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public net.minecraft.world.effect.MobEffectInstance getEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        return effects.get(effect);
    }

    /** Removes the effect unless a listener of NeoForge's remove event cancels it; whether one was removed. */
    public boolean removeEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Remove(this, effect, effects.get(effect))).isCanceled()) return false;
        net.minecraft.world.effect.MobEffectInstance removed = effects.remove(effect);
        if (removed != null) removeEffectModifiers(removed);
        return removed != null;
    }

    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() {
        return java.util.List.copyOf(effects.values());
    }

    /** Removes every effect, each as {@link #removeEffect} does; whether any was removed. */
    public boolean removeAllEffects() {
        boolean any = false;
        for (net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect : java.util.List.copyOf(effects.keySet())) any |= removeEffect(effect);
        return any;
    }

    /** Living targets that are alive can be attacked. */
    public boolean canAttack(LivingEntity target) {
        // No Peaceful check here; in the game nothing may attack a player on Peaceful.
        return target.isAlive() && target != this;
    }

    /** Jumps: upward speed of the jump strength attribute, then NeoForge's jump event. */
    public void jumpFromGround() {
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        // Jump Boost, sprint-jumping and sticky blocks add nothing here, unlike the game.
        setDeltaMovement(motion.x, Math.max(getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH), motion.y), motion.z);
        setOnGround(false);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }

    /**
     * Lands after falling {@code distance} blocks: NeoForge's fall event may change the distance and
     * the damage multiplier or cancel it; the first 3 blocks are safe, each further one hurts by 1.
     */
    @Override
    public boolean causeFallDamage(double distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) return false;
        // A fixed 3 blocks here; the game reads the safe-fall-distance and fall-damage-multiplier
        // attributes.
        int damage = (int) Math.ceil((event.getDistance() - 3.0) * event.getDamageMultiplier());
        if (damage <= 0 || !(level() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        hurtServer(level, source, damage);
        return true;
    }

    /**
     * How visible this entity is to {@code looking} (1 fully, less while sneaking or invisible), as
     * listeners of NeoForge's visibility event scale it.
     */
    public double getVisibilityPercent(Entity looking) {
        double visibility = 1.0;
        if (isCrouching()) visibility *= 0.8;
        // Scaled by armour points over 20 here; the game uses the share of armour slots filled,
        // and a matching mob head halves visibility.
        if (isInvisible()) visibility *= 0.7 * Math.max(0.1, getArmorValue() / 20.0);
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingVisibilityEvent(this, looking, visibility)).getVisibilityModifier();
    }

    /** The stack in each slot at the last equipment check. */
    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);

    /** On the server, each slot whose stack changed since the last tick is reported (NeoForge's equipment change event). */
    private void detectEquipmentUpdates() {
        if (level() == null || level().isClientSide()) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack before = lastEquipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
            net.minecraft.world.item.ItemStack now = getItemBySlot(slot);
            // Item attribute modifiers are not swapped here, unlike the game, so equipment changes
            // no attributes.
            if (net.minecraft.world.item.ItemStack.matches(before, now)) continue;
            lastEquipment.put(slot, now.copy());
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, before, now));
        }
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float rotation) {
        this.yHeadRot = rotation;
    }

    public void setYBodyRot(float rotation) {
        this.yBodyRot = rotation;
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof net.minecraft.server.level.ServerLevel server && isAlive()) environmentDamage(server);
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (isDeadOrDying()) tickDeath();
        tickEffects();
        detectEquipmentUpdates();
        updatingUsingItem();
        aiStep();
    }

}

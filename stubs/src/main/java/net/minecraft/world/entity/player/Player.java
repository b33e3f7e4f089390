// Stand-in for Minecraft's Player: only the members Fenvilia uses.
package net.minecraft.world.entity.player;

public class Player extends net.minecraft.world.entity.Avatar {
    /** Whether blocks this player breaks drop nothing: true in creative building mode. */
    public boolean preventsBlockDrops() {
        return getAbilities().instabuild;
    }

    /** Whether this player may hurt the other: not when they are allies. */
    public boolean canHarmPlayer(Player other) {
        // Friendly fire is ignored here; in Minecraft allies may harm each other when their team
        // allows it.
        return !isAlliedTo(other);
    }

    private String profileName;

    /** For stand-in subclasses built without a level or profile. */
    protected Player() {
    }

    /** A player in the level, with the profile's id and name. */
    public Player(net.minecraft.world.level.Level level, com.mojang.authlib.GameProfile profile) {
        super(net.minecraft.world.entity.EntityType.PLAYER, level);
        setUUID(profile.id());
        this.profileName = profile.name();
    }

    /** The profile's name. */
    @Override
    public net.minecraft.network.chat.Component getName() {
        return profileName == null ? super.getName() : net.minecraft.network.chat.Component.literal(profileName);
    }
    /** Whether the player may use {@code stack} on the face of the block at {@code pos}: only when the player may build. */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.item.ItemStack stack) {
        // Adventure-mode place rules on the stack are ignored; Minecraft checks them when the
        // player may not build.
        return getAbilities().mayBuild;
    }

    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();

    /** The player's item use cooldowns. */
    public net.minecraft.world.item.ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        if (level() instanceof net.minecraft.server.level.ServerLevel) foodData.tick();
        net.minecraft.world.item.ItemStack main = getMainHandItem();
        if (!net.minecraft.world.item.ItemStack.isSameItemSameComponents(lastItemInMainHand, main)) {
            if (lastItemInMainHand.getItem() != main.getItem()) resetAttackStrengthTicker();
            lastItemInMainHand = main.copy();
        }
    }

    /** The main-hand stack at the last tick; a different item restarts the attack charge. */
    private net.minecraft.world.item.ItemStack lastItemInMainHand = net.minecraft.world.item.ItemStack.EMPTY;

    /** The weapon's part of a hit that landed: it wears by one, and a weapon that broke leaves the main hand empty. */
    private void itemAttackInteraction(net.minecraft.world.entity.Entity target, net.minecraft.world.item.ItemStack weapon) {
        if (weapon.isEmpty() || !(target instanceof net.minecraft.world.entity.LivingEntity)) return;
        weapon.hurtAndBreak(1, this, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        if (weapon.isEmpty()) setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
    }

    /** An attack was made: the charge starts again from zero. */
    public void onAttack() {
        resetAttackStrengthTicker();
    }

    /** How fast the player mines the block: the selected item's speed, a fifth of it off the ground. */
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) {
        // Efficiency, haste, mining fatigue, water and NeoForge's break speed event do not apply
        // here, unlike Minecraft.
        float speed = getInventory().getSelectedItem().getDestroySpeed(state);
        if (!onGround()) speed /= 5.0F;
        return speed;
    }

    /** Whether mining the block gives drops: it needs no tool, or the selected item mines it faster than a hand. */
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        // Minecraft asks the item if it suits the block; this stub uses its speed.
        return !state.requiresCorrectToolForDrops() || getInventory().getSelectedItem().getDestroySpeed(state) > 1.0F;
    }

    /** Whether the block is within the player's block reach (plus {@code extra}), measured from the eyes to the block's box. */
    public boolean isWithinBlockInteractionRange(net.minecraft.core.BlockPos pos, double extra) {
        double range = getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_INTERACTION_RANGE) + extra;
        return boxDistanceSqr(new net.minecraft.world.phys.AABB(pos), getEyePosition()) < range * range;
    }

    /** Whether the entity is within the player's entity reach (plus {@code extra}), measured from the eyes to its box. */
    public boolean isWithinEntityInteractionRange(net.minecraft.world.entity.Entity entity, double extra) {
        double range = getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ENTITY_INTERACTION_RANGE) + extra;
        return boxDistanceSqr(entity.getBoundingBox(), getEyePosition()) < range * range;
    }

    private static double boxDistanceSqr(net.minecraft.world.phys.AABB box, net.minecraft.world.phys.Vec3 point) {
        double dx = Math.max(Math.max(box.minX - point.x, point.x - box.maxX), 0.0);
        double dy = Math.max(Math.max(box.minY - point.y, point.y - box.maxY), 0.0);
        double dz = Math.max(Math.max(box.minZ - point.z, point.z - box.maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Right-clicks an entity at a point relative to it: NeoForge's {@code EntityInteract} goes
     * first (cancelled, its cancellation result stands), then the entity handles it.
     */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity entity, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.Vec3 location) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        // Minecraft then lets the held item act on a living entity that passed; this stub does
        // not.
        return entity.interact(this, hand);
    }

    /**
     * A melee hit with the held item's attack damage, scaled by the attack strength, then the swing
     * timer restarts; NeoForge's {@code AttackEntityEvent} goes first, and cancelled, no hit is made.
     */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this)).isCanceled()) return;
        if (!(level() instanceof net.minecraft.server.level.ServerLevel level) || target == this || !target.isAlive()) return;
        // No criticals, sweeps, knockback or enchantment damage here, unlike Minecraft's attack.
        float damage = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) * getAttackStrengthScale(0.5F);
        net.minecraft.world.item.ItemStack weapon = getMainHandItem();
        if (target.hurtServer(level, damageSources().playerAttack(this), damage)) {
            setLastHurtMob(target);
            itemAttackInteraction(target, weapon);
        }
        onAttack();
    }

    private long attackStrengthResetTime = Long.MIN_VALUE / 2;

    /** Ticks a full-strength attack takes: 20 divided by the attack speed. */
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20.0D / this.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED));
    }

    /** How charged the next attack is, 0 to 1, {@code adjustTicks} ahead. */
    public float getAttackStrengthScale(float adjustTicks) {
        float elapsed = this.level().getGameTime() - this.attackStrengthResetTime + adjustTicks;
        return Math.max(0.0F, Math.min(1.0F, elapsed / this.getCurrentItemAttackStrengthDelay()));
    }

    /** Starts charging the next attack from zero. */
    public void resetAttackStrengthTicker() {
        this.attackStrengthResetTime = this.level().getGameTime();
    }

    /** Whether this is the player of this game client; never on the server. */
    public boolean isLocalPlayer() {
        return false;
    }

    /** The account the player plays with: its id and name. */
    public com.mojang.authlib.GameProfile getGameProfile() {
        return new com.mojang.authlib.GameProfile(this.getUUID(), this.getName().getString());
    }

    /** Recomputes the shown name; the stand-in computes it on each request, so nothing is cached. */
    public void refreshDisplayName() {
    }
    /**
     * Whether the game mode keeps the player from changing the block: spectators never may, and
     * adventure players may not either (the stand-in has no adventure-mode allow lists).
     */
    public boolean blockActionRestricted(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.GameType gameType) {
        return gameType == net.minecraft.world.level.GameType.SPECTATOR
                || gameType == net.minecraft.world.level.GameType.ADVENTURE;
    }

    /**
     * Whether the player may use operator-only blocks such as command blocks: only an operator in
     * creative mode may, and no player of the stand-in holds operator rights.
     */
    public boolean canUseGameMasterBlocks() {
        return false;
    }

    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    private final net.minecraft.world.SimpleContainer enderChestInventory = new net.minecraft.world.SimpleContainer(27);

    /** Whole experience levels. */
    public int experienceLevel;

    /** Progress towards the next level, 0 to 1. */
    public float experienceProgress;

    /** Every experience point gained. */
    public int totalExperience;

    /** A player's saved data holds its experience and food too, as the game's does. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Inventory, ender chest, abilities and score are not saved here, unlike Minecraft.
        output.putInt("XpLevel", experienceLevel);
        output.putFloat("XpP", experienceProgress);
        output.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(output);
    }

    public net.minecraft.world.food.FoodData getFoodData() {
        return foodData;
    }

    /** The player's ender chest, 27 slots. */
    public net.minecraft.world.SimpleContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    /** Points needed to go from the current level to the next. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /** Adds experience points, raising the level each time the progress fills. */
    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.clamp((long) totalExperience + points, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /** Shows a message above the hotbar; only a server player shows one. */
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) {
    }

    /**
     * Drops a stack from the player's eye height as an item entity in the player's level; a random
     * throw scatters it in any direction, else it is thrown where the player looks. Null for an empty
     * stack.
     */
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                level(), getX(), getEyeY() - 0.3, getZ(), stack);
        // No pickup delay or thrower is set here; Minecraft gives a dropped stack a 40-tick delay.
        if (throwRandomly) {
            float strength = getRandom().nextFloat() * 0.5F;
            float angle = getRandom().nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Math.sin(angle) * strength, 0.2, Math.cos(angle) * strength);
        } else {
            item.setDeltaMovement(getLookAngle().scale(0.3));
        }
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops = captureDrops(null);
        captureDrops(drops);
        if (drops != null) drops.add(item);
        else level().addFreshEntity(item);
        return item;
    }

    /**
     * The ammunition for {@code weapon}: a supported stack in the off hand, the main hand, then the
     * inventory, as listeners of NeoForge's get-projectile event leave it; a creative player without
     * any still shoots an arrow. Empty for an item that fires nothing.
     */
    public net.minecraft.world.item.ItemStack getProjectile(net.minecraft.world.item.ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem item)) return net.minecraft.world.item.ItemStack.EMPTY;
        java.util.function.Predicate<net.minecraft.world.item.ItemStack> supported = item.getAllSupportedProjectiles(weapon);
        net.minecraft.world.item.ItemStack found = net.minecraft.world.item.ItemStack.EMPTY;
        if (supported.test(getOffhandItem())) found = getOffhandItem();
        else if (supported.test(getMainHandItem())) found = getMainHandItem();
        else for (int slot = 0; slot < inventory.getContainerSize() && found.isEmpty(); slot++) {
            if (supported.test(inventory.getItem(slot))) found = inventory.getItem(slot);
        }
        found = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent(this, weapon, found)).getProjectileItemStack();
        return found.isEmpty() && isCreative() ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW) : found;
    }

    /** Awards one of a custom statistic. */
    public void awardStat(net.minecraft.resources.Identifier stat) {
        awardStat(net.minecraft.stats.Stats.CUSTOM.get(stat), 1);
    }

    /**
     * Awards {@code amount} of a statistic, as listeners of NeoForge's stat award event allow: on the
     * server, the player's score in each objective that counts the statistic goes up by it.
     */
    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.StatAwardEvent(this, stat, amount));
        if (event.isCanceled() || !(level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        net.minecraft.world.scores.criteria.ObjectiveCriteria.byName(event.getStat().getName()).ifPresent(criteria ->
                level.getServer().getScoreboard().forAllObjectives(criteria, this, score -> score.add(event.getValue())));
    }

    /** A player's jump counts in its statistics. */
    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        // Minecraft also charges food exhaustion for a jump, more when sprinting.
        awardStat(net.minecraft.stats.Stats.JUMP);
    }

    /** A dead player drops its whole inventory and what it wears and holds, scattered. */
    @Override
    protected void dropEquipment(net.minecraft.server.level.ServerLevel level) {
        // The keepInventory rule is ignored here; Minecraft drops nothing with it on.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) drop(inventory.removeItemNoUpdate(slot), true);
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            setItemSlot(slot, net.minecraft.world.item.ItemStack.EMPTY);
            drop(stack, true);
        }
    }

    /** A dead player drops 7 points of experience per level, at most 100. */
    @Override
    protected int getExperienceReward(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity killer) {
        // Minecraft gives none with keepInventory on or for a spectator.
        return Math.min(experienceLevel * 7, 100);
    }
    /** Opens a menu; only a server player can, so this one opens nothing. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return java.util.OptionalInt.empty();
    }

    /** Opens a menu and writes extra data for the client's menu factory; only a server player can. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
            java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        return java.util.OptionalInt.empty();
    }
    private final Abilities abilities = new Abilities();

    /** The player's flight and creative flags. */
    public Abilities getAbilities() {
        return abilities;
    }

    private final Inventory inventory = new Inventory(this);
    /** The menu of the player's own inventory, always open underneath any other. */
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, this);

    /** Whether the player is in creative mode; a plain player is not. */
    public boolean isCreative() {
        // Fixed here; in Minecraft the player's game mode decides it.
        return false;
    }
    /** The menu the player has open; the inventory's own when no other is. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;

    public Inventory getInventory() {
        return inventory;
    }

    /** A player's main hand is the selected hotbar slot of its inventory. */
    @Override
    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        if (slot != net.minecraft.world.entity.EquipmentSlot.MAINHAND || inventory == null) return super.getItemBySlot(slot);
        return inventory.getSelectedItem();
    }

    /** Putting a stack in the main hand puts it in the selected hotbar slot. */
    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        if (slot != net.minecraft.world.entity.EquipmentSlot.MAINHAND || inventory == null) {
            super.setItemSlot(slot, stack);
            return;
        }
        net.minecraft.world.item.ItemStack before = inventory.getSelectedItem();
        inventory.setItem(inventory.getSelectedSlot(), stack);
        onEquipItem(slot, before, stack);
    }

    /** Whether the block at {@code pos} is within reach, {@code buffer} blocks beyond the 4 of a hand. */
    public boolean canInteractWithBlock(net.minecraft.core.BlockPos pos, double buffer) {
        // Minecraft measures from the eyes to the block's box with the block reach attribute, 4.5
        // by default.
        double reach = 4.0 + buffer;
        return distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= reach * reach;
    }

    /** Closes the open menu, if any, back to the inventory's own. */
    public void closeContainer() {
        net.minecraft.world.inventory.AbstractContainerMenu menu = containerMenu;
        containerMenu = inventoryMenu;
        if (menu != inventoryMenu) menu.removed(this);
    }
}

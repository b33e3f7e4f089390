// Stand-in for Minecraft's Animal: only the members Fenvilia uses.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.AgeableMob {
    /** Feeding: an adult that can fall in love eats the food in the hand (on the server) and falls in love. */
    @Override
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        // Food given to a baby does nothing here; Minecraft ages the baby up.
        if (!isFood(stack) || getAge() != 0 || !canFallInLove()) return super.mobInteract(player, hand);
        if (!level().isClientSide()) {
            usePlayerItem(player, hand, stack);
            setInLove(player);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Whether this animal can breed with {@code other}: another animal of its kind, both in love. */
    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    /**
     * Has a child with {@code partner}: NeoForge's baby-spawn event may change or cancel the child;
     * both parents wait 6000 ticks before breeding again and stop being in love, the child joins the
     * level as a baby where this parent is, and the breeding drops some experience.
     */
    public void spawnChildFromBreeding(net.minecraft.server.level.ServerLevel level, Animal partner) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent(this, partner, getBreedOffspring(level, partner)));
        net.minecraft.world.entity.AgeableMob child = event.getChild();
        if (event.isCanceled()) {
            resetLove();
            partner.resetLove();
            return;
        }
        setAge(6000);
        partner.setAge(6000);
        resetLove();
        partner.resetLove();
        if (child == null) return;
        child.setBaby(true);
        child.setPos(getX(), getY(), getZ());
        level.addFreshEntity(child);
        // Always drops experience; Minecraft drops it only when the mob-loot game rule allows.
        net.minecraft.world.entity.ExperienceOrb.award(level, position(), getRandom().nextInt(7) + 1);
    }
    private int inLove;

    private java.util.UUID loveCause;

    /** For stand-in subclasses that are built without a type or level. */
    protected Animal() {
        super();
    }

    protected Animal(net.minecraft.world.entity.EntityType<? extends Animal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAnimalAttributes() {
        return new net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
    }

    /** No item is food unless a subclass says so. */
    public boolean isFood(net.minecraft.world.item.ItemStack stack) {
        return false;
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    /** Falls in love for 600 ticks. */
    public void setInLove(net.minecraft.world.entity.player.Player player) {
        inLove = 600;
        loveCause = player == null ? null : player.getUUID();
    }

    public void resetLove() {
        inLove = 0;
    }

    @Override
    public void tick() {
        super.tick();
        // Minecraft also clears love while age is not 0.
        if (inLove > 0) inLove--;
    }

}

// Stand-in for Minecraft's Animal: only the members Fenvilia uses.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.AgeableMob {
    /** Feeding: food in the hand is used up, on the server. */
    @Override
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        if (!isFood(stack)) return super.mobInteract(player, hand);
        if (!level().isClientSide()) usePlayerItem(player, hand, stack);
        return net.minecraft.world.InteractionResult.SUCCESS;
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
        if (inLove > 0) inLove--;
    }

}

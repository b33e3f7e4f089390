// Stand-in for Minecraft's AbstractHorse: only the members Fenvilia uses.
package net.minecraft.world.entity.animal.equine;

public class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
    /** Feeding a horse: it eats only when hurt, healing 2 points; the item is used up only when it ate. */
    @Override
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        if (!isFood(stack)) return super.mobInteract(player, hand);
        if (!level().isClientSide() && handleEating(player, stack)) usePlayerItem(player, hand, stack);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Eats {@code stack} when hurt; true when it did. */
    protected boolean handleEating(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack stack) {
        // Any food heals 2 here; in Minecraft, healing, growth and temper depend on the item.
        if (getHealth() >= getMaxHealth()) return false;
        heal(2.0F);
        return true;
    }
    private boolean tamed;
    private net.minecraft.world.entity.LivingEntity owner;

    /** Tames the horse for the player. */
    public boolean tameWithName(net.minecraft.world.entity.player.Player player) {
        this.owner = player;
        this.tamed = true;
        return true;
    }
}

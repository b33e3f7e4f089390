// Stand-in for Minecraft's ClearAllStatusEffectsConsumeEffect: only the members Fenvilia uses.
package net.minecraft.world.item.consume_effects;

/** What consuming an item like a milk bucket does: every status effect of the consumer is removed. */
public record ClearAllStatusEffectsConsumeEffect() {
    /** Clears the user's effects; true when there were any. */
    public boolean apply(net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
        return user.removeAllEffects();
    }
}

// Stand-in for Minecraft's BowItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class BowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    /** How drawn the bow is after {@code ticks} of use: rising to full (1) at 20 ticks. */
    public static float getPowerForTime(int ticks) {
        float seconds = ticks / 20.0F;
        float power = (seconds * seconds + seconds * 2.0F) / 3.0F;
        return Math.min(power, 1.0F);
    }
    /** Starts drawing when the player has something to shoot, or needs nothing in creative. */
    @Override
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        if (!player.isCreative() && player.getProjectile(player.getItemInHand(hand)).isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** A bow stays drawn for as long as it is held. */
    @Override
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
        return 72000;
    }

    /** Letting go shoots the drawn ammunition, faster the longer the bow was drawn. */
    @Override
    public boolean releaseUsing(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, int timeLeft) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player player)) return false;
        ItemStack ammo = player.getProjectile(stack);
        if (ammo.isEmpty()) return false;
        float power = getPowerForTime(getUseDuration(stack, entity) - timeLeft);
        if (power < 0.1F) return false;
        java.util.List<ItemStack> shots = draw(stack, ammo, player);
        if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return true;
        for (ItemStack shot : shots) {
            if (!(shot.getItem() instanceof ArrowItem arrowItem)) continue;
            net.minecraft.world.entity.projectile.arrow.AbstractArrow arrow = arrowItem.createArrow(server, shot, player, stack);
            net.minecraft.world.phys.Vec3 look = player.getLookAngle();
            arrow.shoot(look.x, look.y, look.z, power * 3.0F, 1.0F);
            if (power == 1.0F) arrow.setCritArrow(true);
            server.addFreshEntity(arrow);
        }
        return true;
    }

    public BowItem(Item.Properties properties) {
        super(properties);
    }
}

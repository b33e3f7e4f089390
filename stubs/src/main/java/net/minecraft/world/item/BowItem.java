// Stand-in for Minecraft's BowItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class BowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    /** How drawn the bow is after {@code ticks} of use: rising to full (1) at 20 ticks. */
    public static float getPowerForTime(int ticks) {
        float seconds = ticks / 20.0F;
        float power = (seconds * seconds + seconds * 2.0F) / 3.0F;
        return Math.min(power, 1.0F);
    }
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    /** A bow is drawn for as long as the user holds it. */
    @Override
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }

    /** Starts drawing the bow when the player has arrows (or is in creative). */
    @Override
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        // NeoForge's arrow nock event is not posted here, unlike the game's bow, so no listener
        // can start or stop the draw.
        if (!player.isCreative() && player.getProjectile(player.getItemInHand(hand)).isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /**
     * Lets the arrow loose: NeoForge's arrow loose event may change the draw or cancel the shot; a
     * draw of power 0.1 or more shoots what the ammunition makes (an arrow item's own arrow),
     * faster the longer the bow was drawn, and the bow wears by one.
     */
    @Override
    public boolean releaseUsing(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user, int timeLeft) {
        if (!(user instanceof net.minecraft.world.entity.player.Player player)) return false;
        ItemStack ammo = player.getProjectile(stack);
        if (ammo.isEmpty()) return false;
        var loose = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ArrowLooseEvent(player, stack, getUseDuration(stack, user) - timeLeft));
        if (loose.isCanceled()) return false;
        float power = getPowerForTime(loose.getCharge());
        if (power < 0.1F) return false;
        java.util.List<ItemStack> shots = draw(stack, ammo, player);
        if (level instanceof net.minecraft.server.level.ServerLevel server) {
            for (ItemStack shot : shots) {
                if (!(shot.getItem() instanceof ArrowItem arrowItem)) continue;
                net.minecraft.world.entity.projectile.arrow.AbstractArrow arrow = arrowItem.createArrow(server, shot, player, stack);
                net.minecraft.world.phys.Vec3 look = player.getLookAngle();
                // Unlike the game's bow, no shot sound is played and the shooter's own motion is
                // not added to the arrow.
                arrow.shoot(look.x, look.y, look.z, power * 3.0F, 1.0F);
                if (power == 1.0F) arrow.setCritArrow(true);
                server.addFreshEntity(arrow);
            }
            stack.hurtAndBreak(1, player, player.getUsedItemHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                    ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
        }
        return true;
    }
}

// Stand-in for Minecraft's CrossbowItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    /** Whether the crossbow holds loaded projectiles. */
    public static boolean isCharged(ItemStack stack) {
        net.minecraft.world.item.component.ChargedProjectiles charged = stack.get(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES);
        return charged != null && !charged.isEmpty();
    }

    /** Ticks a full draw of the crossbow takes: 25 (the stand-in knows no quick charge). */
    public static int getChargeDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity shooter) {
        return 25;
    }
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    /** A crossbow is drawn for as long as the user holds it. */
    @Override
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
        // The game's crossbow gives its charge time plus 3 ticks instead, so there its use ends on
        // its own.
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.CROSSBOW;
    }

    /**
     * A loaded crossbow shoots what it holds, each arrow its ammunition makes, and wears by one; an
     * empty one starts charging when the player has ammunition (or is in creative).
     */
    @Override
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isCharged(stack)) {
            if (level instanceof net.minecraft.server.level.ServerLevel server) {
                for (ItemStack shot : stack.get(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES).itemCopies()) {
                    if (!(shot.getItem() instanceof ArrowItem arrowItem)) continue;
                    var arrow = arrowItem.createArrow(server, shot, player, stack);
                    net.minecraft.world.phys.Vec3 look = player.getLookAngle();
                    arrow.shoot(look.x, look.y, look.z, 3.15F, 1.0F);
                    arrow.setCritArrow(true);
                    server.addFreshEntity(arrow);
                }
                stack.set(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES, net.minecraft.world.item.component.ChargedProjectiles.EMPTY);
                // The game's crossbow wears once per projectile, by three for a firework rocket;
                // here each shot wears by one.
                stack.hurtAndBreak(1, player, hand == net.minecraft.world.InteractionHand.MAIN_HAND
                        ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        if (!player.isCreative() && player.getProjectile(stack).isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Let go after a full charge, the crossbow loads one of its ammunition. */
    @Override
    public boolean releaseUsing(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user, int timeLeft) {
        if (getUseDuration(stack, user) - timeLeft < getChargeDuration(stack, user) || !(user instanceof net.minecraft.world.entity.player.Player player)) return false;
        java.util.List<ItemStack> shots = draw(stack, player.getProjectile(stack), player);
        if (shots.isEmpty()) return false;
        stack.set(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES, net.minecraft.world.item.component.ChargedProjectiles.of(shots));
        return true;
    }
}

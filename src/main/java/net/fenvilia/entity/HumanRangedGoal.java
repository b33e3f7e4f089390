/*
 * Makes a companion shoot its current attack target with a ranged main-hand item: a WeaponService
 * weapon, a bow or a crossbow. Each tick it rechecks canUse and turns body and head toward the
 * target's center. It walks closer while the target is out of sight or beyond 32 blocks; otherwise
 * it holds still and fires. Service weapons fire through CompanionWeapons.shoot. Bows and
 * crossbows are held in use while charge counts up to a draw duration, then fire through
 * CompanionWeapons.arrow, after which a random pause follows. charge and pause carry the shooting
 * state from tick to tick.
 */
package net.fenvilia.entity;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;

public final class HumanRangedGoal extends Goal {
    private final HumanoidCompanion human;
    /**
     * charge counts the ticks the bow or crossbow has been held in use. pause is the number of
     * ticks to wait after a bow or crossbow shot. stop clears charge but not pause, so a leftover
     * pause still applies when the goal restarts.
     */
    private int charge;
    private int pause;

    public HumanRangedGoal(HumanoidCompanion human) {
        this.human = human;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * An item counts as ranged if WeaponService recognises it or it is a bow or crossbow. Other
     * items leave this goal idle so melee goals can act.
     */
    public static boolean ranged(ItemStack stack) {
        return WeaponService.weapon(stack).isPresent()
                || stack.getItem() instanceof BowItem
                || stack.getItem() instanceof CrossbowItem;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = human.getTarget();
        return human.isAlive() && human.canUseRangedWeapons() && !human.aiPaused()
                && !human.isOrderedToSit()
                && target != null && target.isAlive() && human.canAttack(target)
                && ranged(human.getMainHandItem()) && CompanionWeapons.available(human);
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        human.stopUsingItem();
        human.rangedAiming(false);
        human.getNavigation().stop();
        charge = 0;
    }

    @Override
    public void tick() {
        // Rechecking here guarantees that the target is non-null and alive before it is
        // dereferenced below.
        if (!canUse()) {
            stop();
            return;
        }
        LivingEntity target = human.getTarget();
        Vec3 delta = target.getBoundingBox().getCenter().subtract(human.getEyePosition());
        human.getLookControl().setLookAt(target, 90, 90);
        // Yaw follows Minecraft's convention of 0 facing +Z. A target due east (+X) gives
        // atan2(-1, 0), which is -90 degrees. For pitch, negative means looking up: a target 1
        // block up and 1 block away gives -45 degrees.
        human.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        human.setYHeadRot(human.getYRot());
        human.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
        // 1_024 is 32 squared, so any target farther than 32 blocks, or not visible, makes the
        // companion path toward it and drop any partial draw.
        if (!human.hasLineOfSight(target) || human.distanceToSqr(target) > 1_024) {
            human.rangedAiming(false);
            human.stopUsingItem();
            charge = 0;
            human.getNavigation().moveTo(target, 1);
            return;
        }
        human.rangedAiming(true);
        human.getNavigation().stop();
        if (pause > 0) {
            pause--;
            return;
        }
        // Service weapons fire on every tick that passes the pause check. This path never sets
        // pause, so only a pause left over from a bow or crossbow shot delays them.
        if (WeaponService.weapon(human.getMainHandItem()).isPresent()) {
            CompanionWeapons.shoot(human, delta.normalize(), null);
            return;
        }
        // When use is not already active, for example because another goal or a menu stopped it,
        // the draw starts over from zero.
        if (!human.isUsingItem()) {
            charge = 0;
            human.startUsingItem(InteractionHand.MAIN_HAND);
        }
        // The base draw is 25 ticks for a crossbow and 20 for a bow, multiplied by DRAW_TIME when
        // the entity has that attribute. A bow with DRAW_TIME 0.5 fires when charge reaches 10.
        // Math.max(1, ...) keeps a zero or negative product firing once per tick instead of never.
        double duration = human.getMainHandItem().getItem() instanceof CrossbowItem ? 25 : 20;
        if (human.getAttribute(WeaponComponents.DRAW_TIME) != null) {
            duration *= human.getAttributeValue(WeaponComponents.DRAW_TIME);
        }
        if (++charge < Math.max(1, duration)) {
            return;
        }
        CompanionWeapons.arrow(human, delta);
        human.stopUsingItem();
        charge = 0;
        // nextInt(11) yields 0 to 10, giving a 20 to 30 tick rest between bow or crossbow shots.
        pause = 20 + human.getRandom().nextInt(11);
    }
}

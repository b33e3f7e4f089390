/*
 * Runs the ranged attacks of humanoid companions. It decides whether a companion can fire, finds
 * ammunition in the offhand or inventory, reloads gun magazines and launches arrows. unlimited
 * grants free ammunition based on a special power that depends on the weapon kind. ammo returns
 * the live stack that shoot and arrow use up. available combines loaded rounds, carried ammunition
 * and unlimited supply into a single check.
 */
package net.fenvilia.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.power.PowerUtil;

public final class CompanionWeapons {

    private CompanionWeapons() {
    }

    /** Whether a superhuman pawn may draw and fire without carrying ammunition. */
    public static boolean unlimited(final HumanoidCompanion companion, final boolean firearm) {
        // All three conditions must hold: the companion is a Human, it is not under the genetic
        // destabilizer effect, and it has marksmanship (for firearms) or archery aptitude
        // (otherwise).
        return companion instanceof Human
                && !companion.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                && PowerUtil
                        .hasPower(companion,
                                Identifier.parse(
                                        "fenvilia:special_power/" + (firearm ? "marksmanship" : "archery_aptitude")));
    }

    /**
     * Searches the offhand first, then the inventory slots in index order, and returns the first
     * registered bullet (firearm) or ArrowItem. The returned stack is the inventory's own, so
     * callers shrink it in place. Returns ItemStack.EMPTY when nothing matches.
     */
    private static ItemStack ammo(final HumanoidCompanion companion, final boolean firearm) {
        final ItemStack off = companion.getOffhandItem();
        if (!off.isEmpty()
                && (firearm ? WeaponService.bullet(off).isPresent() : off.getItem() instanceof ArrowItem))
            return off;
        for (int i = 0; i < companion.inventory().getContainerSize(); i++) {
            final ItemStack stack = companion.inventory().getItem(i);
            if (!stack.isEmpty() && (firearm ? WeaponService.bullet(stack).isPresent() : stack.getItem() instanceof ArrowItem))
                return stack;
        }
        return ItemStack.EMPTY;
    }

    /** Whether the companion has loaded rounds, carried ammunition or unlimited supply for its held weapon. */
    public static boolean available(final HumanoidCompanion companion) {
        final boolean firearm = WeaponService.weapon(companion.getMainHandItem()).isPresent();
        // Reads as (firearm and rounds > 0) or carried ammo or unlimited. When the main hand holds
        // no registered weapon, firearm is false and the check looks for arrows instead.
        return firearm && WeaponService.magazine(companion.getMainHandItem()).rounds() > 0
                || !ammo(companion, firearm).isEmpty()
                || unlimited(companion, firearm);
    }

    public static boolean shoot(final HumanoidCompanion companion, final Vec3 aim, final Projectile gravity) {
        final ItemStack weaponStack = companion.getMainHandItem();
        final RegistryEntries.Weapon weapon = WeaponService.weapon(weaponStack).orElse(null);
        if (weapon == null) return false;
        WeaponComponents.Magazine magazine = WeaponService.magazine(weaponStack);
        // An unlimited companion fires a loaded magazine of the standard bullet through the call
        // that passes true as its last argument.
        if (magazine.rounds() > 0 && magazine.bullet().equals("fenvilia:bullet")
                && unlimited(companion, true))
            return WeaponService.shootCompanion(companion, aim, gravity, true);
        if (magazine.rounds() <= 0) {
            final ItemStack source = ammo(companion, true);
            // With an empty magazine, the branch is taken when nothing is carried, or when an
            // unlimited companion carries standard bullets. It fires only if the companion is
            // unlimited, leaves the carried stack untouched, and otherwise returns false.
            if (source.isEmpty()
                    || unlimited(companion, true)
                    && WeaponService.bullet(source).map(bullet -> bullet.id().equals("fenvilia:bullet")).orElse(false))
                return unlimited(companion, true)
                        && WeaponService.shootCompanion(companion, aim, gravity, true);
            final RegistryEntries.Bullet bullet = WeaponService.bullet(source).orElseThrow();
            // Loads at most the weapon's capacity from one stack. For example, a capacity of 12
            // with 5 carried loads 5 and empties the stack. The new magazine keeps the old burst.
            final int loaded = Math.min(weapon.magazine(), source.getCount());
            source.shrink(loaded);
            companion.inventory().setChanged();
            magazine = new WeaponComponents.Magazine(bullet.id(), loaded, magazine.burst(), false);
            weaponStack.set(WeaponComponents.MAGAZINE.get(), magazine);
        }
        // Stores the magazine again with false as its last component, so a pending needsBolt state
        // is cleared before the shot.
        if (magazine.needsBolt())
            weaponStack.set(WeaponComponents.MAGAZINE.get(),
                    new WeaponComponents.Magazine(magazine.bullet(), magazine.rounds(), magazine.burst(), false));
        return WeaponService.shootCompanion(companion, aim, gravity, false);
    }

    public static boolean arrow(final HumanoidCompanion companion, final Vec3 aim) {
        if (!(companion.level() instanceof ServerLevel level) || PreventActionsAbility.blocked(companion))
            return false;
        final ItemStack source = ammo(companion, false);
        // infinite is true when no arrows were found, or when the found stack is plain arrows and
        // the companion is unlimited. The next line refuses the shot when nothing is carried and
        // the companion is not unlimited.
        final boolean infinite = source.isEmpty()
                || source.is(Items.ARROW) && unlimited(companion, false);
        if (infinite && !unlimited(companion, false)) return false;
        final ItemStack projectileStack = infinite ? new ItemStack(Items.ARROW) : source;
        final AbstractArrow arrow = ((ArrowItem) projectileStack.getItem()).createArrow(
                level,
                projectileStack.copyWithCount(1),
                companion,
                companion.getMainHandItem());
        // Free arrows cannot be picked up, so unlimited shots never turn into collectible items.
        arrow.pickup = infinite ? AbstractArrow.Pickup.DISALLOWED : AbstractArrow.Pickup.ALLOWED;
        final boolean crossbow = companion.getMainHandItem().getItem() instanceof CrossbowItem;
        // Raises the aim by a tenth of its horizontal distance to offset drop, so an aim of (20,
        // 0, 0) becomes y 2.0. Crossbows launch at speed 3.15 instead of 3.0.
        arrow.shoot(aim.x, aim.y + aim.horizontalDistance() * 0.1, aim.z, crossbow ? 3.15F : 3.0F, 1.0F);
        if (!level.addFreshEntity(arrow)) return false;
        // Ammunition is consumed only after the arrow entity has been added, so a rejected spawn
        // costs nothing.
        if (!infinite) {
            source.shrink(1);
            companion.inventory().setChanged();
        }
        level.playSound(null, companion.blockPosition(),
                crossbow ? SoundEvents.CROSSBOW_SHOOT : SoundEvents.ARROW_SHOOT,
                SoundSource.HOSTILE,
                1.0F,
                1.0F);
        return true;
    }
}

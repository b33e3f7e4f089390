/*
 * Builds a working list from a player's 36 main inventory slots for loading a gun, and writes it
 * back afterwards. Survival players get a copy of their slots, and commit writes the result back.
 * Creative players get a synthetic list of bullets instead, and commit leaves their real inventory
 * untouched.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;

public final class SuitAmmoInventory {
    public static List<ItemStack> forLoad(ServerPlayer player, ItemStack gun, String configuredBullet, int size,
                                          Predicate<ItemStack> correct) {
        ArrayList<ItemStack> rounds = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) rounds.add(player.getInventory().getItem(slot).copy());
        // Outside creative mode the copied slots are the ammo source, and commit later stores
        // whatever the loader leaves in them.
        if (!player.isCreative()) return rounds;

        ItemStack bullet = gun.isEmpty()
                ? rounds.stream().filter(stack -> !stack.isEmpty() && correct.test(stack)).findFirst()
                        .orElse(new ItemStack(AssemblyDefinitions.item(configuredBullet)))
                : gun;
        // Falls back to the configured bullet when the chosen stack is empty or fails the
        // predicate.
        if (bullet.isEmpty() || !correct.test(bullet)) bullet = new ItemStack(AssemblyDefinitions.item(configuredBullet));
        rounds.replaceAll(stack -> ItemStack.EMPTY);
        int slot = 0;
        // Fills slots with stacks of at most the bullet's max stack size. For example, size 100
        // with a max of 64 puts 64 in slot 0 and 36 in slot 1. Anything beyond 36 full stacks is
        // not added.
        for (int remaining = size; remaining > 0 && slot < 36; slot++) {
            int count = Math.min(bullet.getMaxStackSize(), remaining);
            rounds.set(slot, bullet.copyWithCount(count));
            remaining -= count;
        }
        return rounds;
    }

    public static void commit(ServerPlayer player, List<ItemStack> rounds) {
        if (!player.isCreative()) {
            for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, rounds.get(slot));
        }
    }

    public static ItemStack preferred(ItemStack gun, List<ItemStack> rounds, Predicate<ItemStack> correct) {
        // With an empty list, the gun's magazine bullet is offered, but only if it passes the
        // predicate.
        if (!rounds.isEmpty()) return rounds.getFirst();
        WeaponComponents.Magazine magazine = WeaponService.magazine(gun);
        ItemStack configured = new ItemStack(AssemblyDefinitions.item(magazine.bullet()));
        return correct.test(configured) ? configured : ItemStack.EMPTY;
    }

    private SuitAmmoInventory() {
    }
}

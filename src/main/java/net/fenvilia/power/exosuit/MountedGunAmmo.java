/*
 * Unpacks a supported mounted gun's loaded magazine and reserve container into plain round stacks
 * with rounds, and packs such stacks back into magazine and reserve with store.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;

/** Converts between a mounted exosuit gun's magazine plus reserve container and plain round stacks. */
public final class MountedGunAmmo {
    /**
     * Only these weapon ids get magazine handling; other items use only their container.
     */
    private static final Set<String> IDS = Set.of(
            "fenvilia:m134_minigun", "fenvilia:fn_f2000", "fenvilia:m26_mass",
            "fenvilia:tec_9", "fenvilia:milkor_mgl");

    public static boolean weapon(ItemStack stack) {
        return WeaponService.weapon(stack).map(weapon -> IDS.contains(weapon.id())).orElse(false);
    }

    public static List<ItemStack> reserve(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .allItemsCopyStream().filter(item -> !item.isEmpty()).toList();
    }

    /**
     * Example: 150 loaded rounds become stacks of 64, 64 and 22, followed by the reserve stacks.
     */
    public static List<ItemStack> rounds(ItemStack stack) {
        List<ItemStack> output = new ArrayList<>();
        WeaponComponents.Magazine magazine = WeaponService.magazine(stack);
        if (weapon(stack) && magazine.rounds() > 0) {
            for (int left = magazine.rounds(); left > 0;) {
                int amount = Math.min(64, left);
                output.add(new ItemStack(AssemblyDefinitions.item(magazine.bullet()), amount));
                left -= amount;
            }
        }
        output.addAll(reserve(stack));
        return output;
    }

    /**
     * Works on copies, so the caller's list is never shrunk.
     */
    public static void store(ItemStack stack, List<ItemStack> output) {
        List<ItemStack> copies = new ArrayList<>(output.stream()
                .filter(item -> !item.isEmpty()).map(ItemStack::copy).toList());
        if (weapon(stack)) {
            RegistryEntries.Weapon weapon = WeaponService.weapon(stack).orElseThrow();
            WeaponComponents.Magazine magazine = WeaponService.magazine(stack);
            // With no stacks the current bullet type is kept and the magazine ends up empty.
            String bullet = copies.isEmpty() ? magazine.bullet()
                    : WeaponService.bullet(copies.getFirst()).orElseThrow().id();
            int loaded = 0;
            for (ItemStack copy : copies) {
                // Filling stops at the first stack of another bullet type, so later stacks of the
                // first type stay in the reserve.
                if (!WeaponService.bullet(copy).map(value -> value.id().equals(bullet)).orElse(false)) break;
                int amount = Math.min(weapon.magazine() - loaded, copy.getCount());
                loaded += amount;
                copy.shrink(amount);
                if (loaded == weapon.magazine()) break;
            }
            stack.set(WeaponComponents.MAGAZINE.get(),
                    new WeaponComponents.Magazine(bullet, loaded, magazine.burst(), false));
            // Clears any pending reload, because the magazine has just been rewritten.
            stack.remove(WeaponComponents.RELOAD.get());
        }
        // Whatever was not loaded into the magazine becomes the reserve, without the stacks that
        // were emptied.
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                copies.stream().filter(item -> !item.isEmpty()).toList()));
    }

    private MountedGunAmmo() {}
}

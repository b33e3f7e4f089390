/*
 * Converts between special powers and DNA item stacks. A stack counts as DNA when it carries the
 * stored-power component and its item is the item of some power category. read maps the stored
 * power id back to its registry entry and numeric key. create builds the stack with the stored
 * power, a display name and lore lines.
 */
package net.fenvilia.genetics;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

/** Reads and creates DNA items that store a special power. */
public final class PowerDna {
    private PowerDna() {
    }

    /**
     * value is the special power's registry key parsed as an integer.
     */
    public record Entry(int value, RegistryEntries.SpecialPower power) {
    }

    public static boolean isDna(ItemStack stack) {
        if (!stack.has(FenviliaAbilities.STORED_POWER.get())) {
            return false;
        }
        String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return FenviliaRegistries.POWER_CATEGORIES.entries().values().stream().anyMatch(c -> c.item().equals(item));
    }

    public static Optional<Entry> read(ItemStack stack) {
        if (!isDna(stack)) {
            return Optional.empty();
        }
        Identifier stored = stack.get(FenviliaAbilities.STORED_POWER.get());
        if (stored == null) {
            return Optional.empty();
        }
        // A match also needs DNA data, and the stack's item must be the item of that power's own
        // category. A stored id on another category's item therefore reads as empty, and the first
        // match wins.
        return FenviliaRegistries.SPECIAL_POWERS.entries().entrySet().stream()
                .filter(e -> e.getValue().power().equals(stored.toString()))
                .map(e -> new Entry(Integer.parseInt(e.getKey()), e.getValue()))
                .filter(e -> e.power().dna() != null
                        && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                        .equals(FenviliaRegistries.categoryOf(e.power()).item()))
                .findFirst();
    }

    public static ItemStack create(RegistryEntries.SpecialPower power) {
        // Powers without DNA data, or not marked extractable, yield an empty stack rather than an
        // error.
        if (power.dna() == null || !power.dna().extractable()) {
            return ItemStack.EMPTY;
        }
        var category = FenviliaRegistries.categoryOf(power);
        var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(category.item()));
        // A category item that resolves to null or air throws, naming the power.
        if (item == null || item == net.minecraft.world.item.Items.AIR) {
            throw new IllegalStateException("Missing DNA item for " + power.id());
        }
        ItemStack stack = new ItemStack(item);
        stack.set(FenviliaAbilities.STORED_POWER.get(), Identifier.parse(power.power()));
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.literal("DNA: " + power.name()));
        java.util.ArrayList<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        lines.add(net.minecraft.network.chat.Component.literal("Type: " + category.name())
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        // Non-integratable samples get an extra aqua lore line after the gray type line.
        if (!power.dna().integratable()) {
            lines.add(net.minecraft.network.chat.Component.literal(
                    "Research sample: cannot grant this power.").withStyle(net.minecraft.ChatFormatting.AQUA));
        }
        stack.set(net.minecraft.core.component.DataComponents.LORE,
                new net.minecraft.world.item.component.ItemLore(lines));
        return stack;
    }
}

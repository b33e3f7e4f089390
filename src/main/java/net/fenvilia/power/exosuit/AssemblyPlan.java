/*
 * Works out what an assembly would cost a player without touching the real inventory. quote()
 * copies the 36 main inventory slots, withdraws the required items from the copy into escrow,
 * picks the reactor and energy modules for suits and lists the ids to credit to history. A plan
 * with a non-empty error carries empty lists. requirements() builds the cost list for display,
 * plain() limits which stacks may be spent, and insert() merges stacks into a list of slots.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.weapon.Minigun;
import net.fenvilia.weapon.WeaponService;

/**
 * after is the inventory copy once the cost is taken and escrow holds the stacks taken. modules
 * holds the reactor and energy choices for suits, EMPTY when not chosen. credits lists the ids to
 * record, and error is "" on success.
 */
public record AssemblyPlan(List<ItemStack> after, List<ItemStack> escrow, List<ItemStack> modules,
        List<Identifier> credits, String error) {
    public static AssemblyPlan quote(ServerPlayer player, Identifier id, boolean reactor, boolean energy) {
        AssemblyDefinitions.Definition def = AssemblyDefinitions.get(id);
        if (def == null) return bad("Component unavailable.");
        // available() already lets creative players through, so this branch explains the first
        // check that failed. It reports the exosuit unlock first, then the first missing
        // predecessor by its name, or by its path when it has no definition.
        if (!def.available(player)) {
            if (def.requiresExosuit() && !ExosuitUnlock.canConstruct(player)) return bad("Modular Exosuit upgrade required.");
            for (Identifier previous : def.predecessors()) {
                if (!AssemblyHistory.completed(player.level().getServer(), player.getUUID(), previous)) {
                    AssemblyDefinitions.Definition needed = AssemblyDefinitions.get(previous);
                    return bad("Construct " + (needed == null ? previous.getPath() : needed.name()) + " first.");
                }
            }
            return bad("Technology unavailable.");
        }
        ArrayList<ItemStack> after = new ArrayList<>();
        // Slots 0 to 35 are the hotbar and main inventory; working on copies leaves the player's
        // real stacks unchanged.
        for (int slot = 0; slot < 36; slot++) after.add(player.getInventory().getItem(slot).copy());
        ArrayList<ItemStack> escrow = new ArrayList<>();
        ArrayList<ItemStack> modules = new ArrayList<>();
        ArrayList<Identifier> credits = new ArrayList<>();
        credits.add(id);
        // Creative players spend nothing. Suits get fresh module items for the chosen options. For
        // the heavy shoulder minigun, or ids HeavyArmGuns.kind accepts, cost items that
        // WeaponService recognizes go into escrow without leaving the inventory copy.
        if (player.isCreative()) {
            if (def.kind().equals("suit")) for (var entry : java.util.List.of(
                    Map.entry(AssemblyDefinitions.REACTOR, reactor), Map.entry(AssemblyDefinitions.ENERGY, energy))) {
                modules.add(entry.getValue() ? new ItemStack(AssemblyDefinitions.item(entry.getKey().toString())) : ItemStack.EMPTY);
            } else if (id.toString().equals("fenvilia:heavy_shoulder_minigun") || HeavyArmGuns.kind(id.toString())) {
                for (var need : def.cost().entrySet()) if (WeaponService.weapon(new ItemStack(AssemblyDefinitions.item(need.getKey().toString()))).isPresent())
                    escrow.add(new ItemStack(AssemblyDefinitions.item(need.getKey().toString()), need.getValue()));
            }
            return new AssemblyPlan(after, escrow, modules, credits, "");
        }
        LinkedHashMap<Identifier, Integer> needs = new LinkedHashMap<>(def.cost());
        if (def.kind().equals("suit")) for (var entry : java.util.List.of(Map.entry(AssemblyDefinitions.REACTOR, reactor), Map.entry(AssemblyDefinitions.ENERGY, energy))) {
            if (!entry.getValue()) {
                modules.add(ItemStack.EMPTY);
                continue;
            }
            AssemblyDefinitions.Definition module = AssemblyDefinitions.get(entry.getKey());
            if (module == null) return bad("Module unavailable.");
            Item item = AssemblyDefinitions.item(entry.getKey().toString());
            ItemStack supplied = ItemStack.EMPTY;
            // A module already in the inventory is used first, and one item of it moves into
            // escrow.
            for (ItemStack stack : after) if (stack.is(item)) {
                supplied = stack.copyWithCount(1);
                stack.shrink(1);
                escrow.add(supplied.copy());
                break;
            }
            // Otherwise the module is built within this job: its cost joins the suit's needs and
            // its id is credited, but only if the player could construct it alone.
            if (supplied.isEmpty()) {
                if (!module.available(player)) return bad("This component must be supplied by a qualified constructor.");
                module.cost().forEach((material, count) -> needs.merge(material, count, Integer::sum));
                supplied = new ItemStack(item);
                credits.add(entry.getKey());
            }
            modules.add(supplied);
        }
        for (var need : needs.entrySet()) {
            Item item = AssemblyDefinitions.item(need.getKey().toString());
            int remaining = need.getValue();
            // Stacks must be plain, with two exceptions: the heavy shoulder minigun accepts any
            // minigun, and ids HeavyArmGuns.kind accepts take any weapon WeaponService recognizes.
            for (ItemStack stack : after) if (stack.is(item)
                    && (id.toString().equals("fenvilia:heavy_shoulder_minigun") && Minigun.is(stack)
                    || HeavyArmGuns.kind(id.toString()) && WeaponService.weapon(stack).isPresent() || plain(stack))) {
                // Draws from the slots in order: 10 needed from stacks of 4 and 64 takes 4, then
                // 6, leaving 0 and 58.
                int n = Math.min(remaining, stack.getCount());
                if (n > 0) {
                    escrow.add(stack.copyWithCount(n));
                    stack.shrink(n);
                    remaining -= n;
                }
                if (remaining == 0) break;
            }
            // Stops at the first item that runs short, reporting only its remaining count.
            if (remaining > 0) return bad("Missing " + remaining + " " + item.getDefaultInstance().getHoverName().getString() + ".");
        }
        return new AssemblyPlan(after, escrow, modules, credits, "");
    }

    public static List<ItemStack> requirements(ServerPlayer player, Identifier id, boolean reactor, boolean energy) {
        AssemblyDefinitions.Definition def = AssemblyDefinitions.get(id);
        // Creative players and unknown ids show no cost, as in quote().
        if (def == null || player.isCreative()) return List.of();
        LinkedHashMap<Identifier, Integer> needs = new LinkedHashMap<>(def.cost());
        if (def.kind().equals("suit")) for (var entry : java.util.List.of(
                Map.entry(AssemblyDefinitions.REACTOR, reactor),
                Map.entry(AssemblyDefinitions.ENERGY, energy)
        )) {
            if (!entry.getValue()) continue;
            Item item = AssemblyDefinitions.item(entry.getKey().toString());
            boolean supplied = false;
            // A module already carried counts as one of that item; otherwise its build cost is
            // added.
            for (int n = 0; n < 36; n++) if (player.getInventory().getItem(n).is(item)) {
                supplied = true;
                break;
            }
            if (supplied) needs.merge(entry.getKey(), 1, Integer::sum);
            else {
                AssemblyDefinitions.Definition module = AssemblyDefinitions.get(entry.getKey());
                if (module != null) module.cost().forEach((key, count) -> needs.merge(key, count, Integer::sum));
            }
        }
        // Sorted by identifier, so the display order does not depend on the cost map's order.
        ArrayList<ItemStack> result = new ArrayList<>(needs.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(
                need -> new ItemStack(AssemblyDefinitions.item(need.getKey().toString()), need.getValue())
        ).toList());
        if (id.equals(AssemblyDefinitions.HEAVY1))
                result.addAll(SuitParts.create(AssemblyDefinitions.MARK2, "Mark II",
                        AssemblyBench.colors(AssemblyDefinitions.MARK2), 0xD8EFFF, java.util.List.of()));
        return result;
    }

    /**
     * Rejects damaged, enchanted, renamed, container or custom-data stacks, so such items are not
     * spent as plain materials.
     */
    public static boolean plain(ItemStack stack) {
        return !stack.isDamaged() && !stack.isEnchanted() && !stack.has(DataComponents.CUSTOM_NAME)
                && !stack.has(DataComponents.CONTAINER) && !stack.has(DataComponents.CUSTOM_DATA);
    }

    private static AssemblyPlan bad(String error) {
        return new AssemblyPlan(List.of(), List.of(), List.of(), List.of(), error);
    }

    /**
     * Adds each stack to the list in place, first topping up matching stacks to their max size and
     * then filling empty slots. It returns false at the first stack that does not fit entirely,
     * and earlier merges stay made. For 100 cobblestone with a slot of 60 and empty slots, 4 tops
     * up that slot, then 64 and 32 fill two empty slots.
     */
    public static boolean insert(List<ItemStack> inventory, List<ItemStack> stacks) {
        for (ItemStack source : stacks) {
            // Works on a copy, so the caller's stacks are not shrunk.
            ItemStack stack = source.copy();
            for (ItemStack existing : inventory) {
                if (stack.isEmpty()) break;
                if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    int n = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                    existing.grow(n);
                    stack.shrink(n);
                }
            }
            for (int n = 0; n < inventory.size() && !stack.isEmpty(); n++) if (inventory.get(n).isEmpty()) {
                int count = Math.min(stack.getCount(), stack.getMaxStackSize());
                inventory.set(n, stack.copyWithCount(count));
                stack.shrink(count);
            }
            if (!stack.isEmpty()) return false;
        }
        return true;
    }
}

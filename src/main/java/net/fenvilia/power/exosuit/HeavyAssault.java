package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * The Heavy Assault Mk I conversion on the advanced bench: a complete Mark II exosuit plus the
 * conversion's materials become the four Heavy Assault parts. The Mark II's arc reactor and energy
 * system move into the new chestplate; every other module stored in the Mark II parts is handed
 * back as its own stack.
 */
public final class HeavyAssault {
    /** Most stacks a conversion job may hold in escrow, the limit of the saved job. */
    public static final int MAX_ESCROW = 72;

    /**
     * Dry run of the conversion. Materials, availability and creative rules come from
     * AssemblyPlan's quote for the conversion definition; on top of that, one Mark II part of each
     * kind is taken from the main inventory into escrow, ahead of the materials. Creative players
     * keep their suit and escrow freshly made Mark II parts instead, as creative builds escrow new
     * weapon stacks. The plan's modules are always empty.
     */
    public static AssemblyPlan quote(ServerPlayer player) {
        // HEAVY1 must exist and be of kind "conversion". Anything else is reported as unavailable.
        AssemblyDefinitions.Definition definition = AssemblyDefinitions.get(AssemblyDefinitions.HEAVY1);
        if (definition == null || !definition.kind().equals("conversion")) return bad("Component unavailable.");
        AssemblyPlan base = AssemblyPlan.quote(player, AssemblyDefinitions.HEAVY1, false, false);
        // Material errors from the base quote are returned unchanged, before any suit part is
        // looked for.
        if (!base.error().isEmpty()) return base;
        // Suit parts are searched in the inventory as it will be after the materials are taken, so
        // a stack spent as material cannot also count as the suit.
        ArrayList<ItemStack> after = new ArrayList<>(base.after());
        ArrayList<ItemStack> escrow = new ArrayList<>();
        if (player.isCreative()) {
            escrow.addAll(SuitParts.create(AssemblyDefinitions.MARK2, "Mark II",
                    AssemblyBench.colors(AssemblyDefinitions.MARK2), 0xD8EFFF, List.of()));
        } else {
            for (int part = 0; part < SuitParts.PARTS.size(); part++) {
                int slot = -1;
                // The first matching slot wins. Emptying it takes that part out of the delivered
                // inventory.
                for (int n = 0; n < after.size() && slot < 0; n++)
                    if (SuitParts.valid(after.get(n), part, AssemblyDefinitions.MARK2)) slot = n;
                if (slot < 0) return bad("A complete Mark II exosuit is required.");
                // A copy is escrowed, so later edits to the list entry do not reach the escrow.
                escrow.add(after.get(slot).copy());
                after.set(slot, ItemStack.EMPTY);
            }
        }
        // The Mark II parts come before the materials in escrow.
        escrow.addAll(base.escrow());
        // The check covers the suit parts as well as the materials.
        if (escrow.size() > MAX_ESCROW) return bad("Too many material stacks; combine them first.");
        // Credits come from the base quote, and the module list is always empty.
        return new AssemblyPlan(after, escrow, List.of(), base.credits(), "");
    }

    /**
     * True when the escrow fits a saved job and holds exactly one Mark II part of each kind and no
     * other suit part, so the conversion always has a suit to convert and refund.
     */
    public static boolean validSource(List<ItemStack> escrow) {
        if (escrow == null || escrow.size() > MAX_ESCROW) return false;
        int[] found = new int[SuitParts.PARTS.size()];
        for (ItemStack stack : escrow) {
            if (stack == null) return false;
            // Stacks without suit part data are materials and are not counted.
            if (stack.get(SuitParts.DATA.get()) == null) continue;
            int part = index(stack);
            // Any suit part that is not a Mark II part rejects the whole escrow.
            if (part < 0) return false;
            found[part]++;
        }
        // Each kind must appear exactly once. A missing or duplicated part fails.
        for (int count : found) if (count != 1) return false;
        return true;
    }

    /**
     * What collecting the job delivers: the four Heavy Assault parts in SuitParts.PARTS order,
     * named after the job and in the heavy model's default colours, followed by every module of
     * the Mark II parts that did not move into the new chestplate.
     */
    public static List<ItemStack> results(AssemblyBench.Job job) {
        ItemStack[] source = new ItemStack[SuitParts.PARTS.size()];
        for (ItemStack stack : job.escrow()) {
            int part = index(stack);
            // Only the first part of each kind is used as the source. Others add no modules.
            if (part >= 0 && source[part] == null) source[part] = stack;
        }
        ItemStack reactor = ItemStack.EMPTY, energy = ItemStack.EMPTY;
        ArrayList<ItemStack> extras = new ArrayList<>();
        for (ItemStack part : source) {
            if (part == null) continue;
            for (ItemStack module : part.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                    .allItemsCopyStream().filter(stack -> !stack.isEmpty()).toList()) {
                // Only one reactor and one energy system move; a second of either comes back.
                if (reactor.isEmpty() && ArcReactor.is(module)) reactor = module;
                else if (energy.isEmpty() && EnergySystems.matches(module)) energy = module;
                else extras.add(module);
            }
        }
        // The reactor and energy entries may still be EMPTY when the Mark II held none.
        ArrayList<ItemStack> result = new ArrayList<>(SuitParts.create(job.model(), job.name(),
                AssemblyBench.colors(job.model()), AssemblyBench.defaultLight(job.model()), List.of(reactor, energy)));
        result.addAll(extras);
        return result;
    }

    /** The part index of a Mark II part, or -1 for anything else. */
    private static int index(ItemStack stack) {
        for (int part = 0; part < SuitParts.PARTS.size(); part++)
            if (SuitParts.valid(stack, part, AssemblyDefinitions.MARK2)) return part;
        return -1;
    }

    private static AssemblyPlan bad(String error) {
        return new AssemblyPlan(List.of(), List.of(), List.of(), List.of(), error);
    }

    private HeavyAssault() {}
}

/*
 * Reads modules stored in a suit part's CONTAINER component and carries out workshop service
 * actions chosen by integer codes. An action can load missiles, refill flamethrower fuel, or
 * install or remove a module. service works on copies of the player's first 36 inventory slots. It
 * takes supplies from those copies and places returned items with AssemblyPlan.insert. The copies
 * and the part's module list are written back only after every check passes, and each outcome is
 * reported as a message string.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;

/** Module lookup and workshop service operations for installed suit parts. */
public final class SuitModules {
    /**
     * True for boots that are valid for part slot 3 and carry jet boosts under any mount.
     */
    public static boolean jet(ItemStack boots) {
        return ExosuitStand.valid(boots, 3)
                && find(boots, "fenvilia:jet_boosts", "") >= 0;
    }

    /**
     * Returns the module's index in the container's item list, or -1. Arc reactors and energy
     * systems match any stack their predicates accept. Other modules match the exact item. An
     * empty mount matches any module, and a module with no MOUNT value counts as "".
     */
    public static int find(ItemStack part, String item, String mount) {
        int n = 0;
        for (ItemStack s : part.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .allItemsCopyStream().toList()) {
            if ((item.equals("fenvilia:arc_reactor_i") ? ArcReactor.is(s)
                            : item.equals("fenvilia:energy_system_i") ? EnergySystems.matches(s)
                            : s.is(AssemblyDefinitions.item(item)))
                    && (mount.isEmpty() || s.getOrDefault(Flamethrowers.MOUNT.get(), "").equals(mount)))
                return n;
            n++;
        }
        return -1;
    }

    /** Performs one service operation. Inventory changes are made on a copy and
     * written back only on success. The fuel tank holds 1200 units; a bottle adds
     * 300 and is only accepted at or below 900, and its empty bottle needs
     * inventory room. */
    public static String service(ServerPlayer p, ItemStack part, int action) {
        // Missile loading is handed to MissileSystems.load before any slot or compatibility check.
        if (action == 15)
            return MissileSystems.load(p, part);
        boolean refill = action == 5, jet = action == 11;
        // Jet service targets boots in part slot 3. Every other action targets the chestplate in
        // part slot 1.
        int expected = jet ? 3 : 1;
        if (!SuitParts.operating(part, expected))
            return "Place the " + (jet ? "boots" : "chestplate") + " in the workshop slot first.";
        // Modern rig parts only accept arc reactor and energy system service.
        if (SuitModels.validRigPart(part, expected)
                && action != 12
                && action != 13)
            return "This module is not compatible with this suit model.";
        // Action codes map as follows: 5 is fuel, 11 jet boosts, 12 arc reactor, 13 energy system
        // and 14 missile launcher. Every other code means the flamethrower. Actions 3 and 4 also
        // pin it to the left or right mount.
        String id = refill ? "fenvilia:incendiary_fuel"
                : jet ? "fenvilia:jet_boosts"
                : action == 12 ? "fenvilia:arc_reactor_i"
                : action == 13 ? "fenvilia:energy_system_i"
                : action == 14 ? "fenvilia:missile_launcher_i"
                : "fenvilia:flamethrower_module";
        String mount = action == 3 ? "left"
                : action == 4 ? "right" : "";
        ArrayList<ItemStack> modules = new ArrayList<>(part.getOrDefault(
                DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().toList());
        // If a matching module is already installed, the action removes it; otherwise it installs
        // one. Refills skip the lookup and always take the supply path.
        int index = refill ? -1 : find(part, id, mount);
        ArrayList<ItemStack> after = new ArrayList<>();
        // Working on copies means any early return below leaves the real inventory untouched.
        for (int i = 0; i < 36; i++)
            after.add(p.getInventory().getItem(i).copy());
        if (index < 0) {
            int fuel = part.getOrDefault(Flamethrowers.FUEL.get(), 0);
            // Creative players are topped up to the full 1200 without using a bottle.
            if (refill && p.isCreative()) {
                part.set(Flamethrowers.FUEL.get(), 1200);
                p.getInventory().setChanged();
                return "Fuel tank refilled.";
            }
            // Worked example: 900 plus 300 reaches exactly the 1200 capacity, while a tank at 901
            // is refused.
            if (refill && fuel > 900)
                return "There is not room for a full fuel bottle.";
            ItemStack supplied = ItemStack.EMPTY;
            for (ItemStack s : after) {
                // The first matching stack in slot order gives up one item. Energy systems are
                // matched by EnergySystems.supports against this part. Arc reactors accept either
                // the exact item or anything ArcReactor.is accepts.
                if (action == 13
                        ? EnergySystems.supports(part, s)
                        : s.is(AssemblyDefinitions.item(id))
                                || (action == 12 && ArcReactor.is(s))) {
                    supplied = s.copyWithCount(1);
                    s.shrink(1);
                    break;
                }
            }
            if (supplied.isEmpty())
                return "Required: " + new ItemStack(AssemblyDefinitions.item(id)).getHoverName().getString() + ".";
            if (refill) {
                // If the empty bottle does not fit, the method returns before anything is written,
                // so the fuel taken from the copy is not lost.
                if (!AssemblyPlan.insert(after, List.of(new ItemStack(Items.GLASS_BOTTLE))))
                    return "Make room for the empty bottle.";
                part.set(Flamethrowers.FUEL.get(), fuel + 300);
            } else {
                // Storing the mount lets a later find with the same mount locate this module for
                // removal.
                if (!mount.isEmpty()) supplied.set(Flamethrowers.MOUNT.get(), mount);
                modules.add(supplied);
            }
        } else {
            ItemStack removed = modules.remove(index);
            // The mount tag is stripped so the returned item matches unmounted stacks in the
            // inventory.
            removed.remove(Flamethrowers.MOUNT.get());
            if (!AssemblyPlan.insert(after, List.of(removed)))
                return "Make room for the removed module.";
        }
        // Refills change only the FUEL component and leave the module list as it was.
        if (!refill)
            part.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(modules));
        // Write the updated inventory copy back to the player.
        for (int i = 0; i < 36; i++)
            p.getInventory().setItem(i, after.get(i));
        p.getInventory().setChanged();
        // Sends the updated slots to the client's inventory screen.
        p.inventoryMenu.broadcastChanges();
        // "25%" matches 300 units out of the 1200-unit tank.
        return refill ? "Fuel tank refilled by 25%."
                : index >= 0 ? "Module removed." : "Module installed.";
    }

    private SuitModules() {}
}

/*
 * Checks ResourceLedger's snapshot-and-plan flow: a Snapshot records a container's layout,
 * reconcile matches that layout against the current container and donor endpoints and returns a
 * plan, and commit applies the plan once. An Endpoint pairs a container with a reachability check,
 * and a commit is refused if a container changed after planning or an endpoint stopped being
 * reachable. The last test runs TemporalResources.Batch, whose restore skips a snapshot taken of a
 * container with more slots than the one now in place.
 */
package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ResourceLedgerTest {
    private static ResourceLedger.Endpoint open(SimpleContainer container) {
        // An endpoint whose reachability check always says yes.
        return new ResourceLedger.Endpoint(container, () -> true);
    }

    @Test
    void restoringALayoutDrawsTheMissingItemsFromDonors() {
        SimpleContainer inventory = new SimpleContainer(new ItemStack(Items.DIAMOND, 5), ItemStack.EMPTY, ItemStack.EMPTY);
        var snapshot = new ResourceLedger.Snapshot(inventory);
        // The diamonds end up in a barrel and the slot is taken by sticks meanwhile.
        inventory.setItem(0, new ItemStack(Items.STICK, 2));
        SimpleContainer barrel = new SimpleContainer(new ItemStack(Items.DIAMOND, 3), new ItemStack(Items.DIAMOND, 4));
        var plan = snapshot.reconcile(open(inventory), List.of(open(barrel)));
        // A slot holding another item is never overwritten.
        assertEquals(0, plan.moved());
        inventory.setItem(0, ItemStack.EMPTY);
        // With slot 0 empty, the plan draws all 5 diamonds from the barrel's 3 and 4.
        plan = snapshot.reconcile(open(inventory), List.of(open(barrel)));
        assertEquals(5, plan.moved());
        assertTrue(plan.commit());
        assertEquals(5, inventory.getItem(0).getCount());
        assertTrue(inventory.getItem(0).is(Items.DIAMOND));
        // The barrel started with 7 diamonds, and 5 were moved, so 2 are left across its two
        // slots.
        assertEquals(2, barrel.getItem(0).getCount() + barrel.getItem(1).getCount());
        // A plan commits only once, so the second commit returns false.
        assertFalse(plan.commit());
    }

    @Test
    void aContainerChangedOrClosedSincePlanningIsNeverWritten() {
        SimpleContainer inventory = new SimpleContainer(new ItemStack(Items.DIAMOND, 4), ItemStack.EMPTY);
        var snapshot = new ResourceLedger.Snapshot(inventory);
        inventory.setItem(0, ItemStack.EMPTY);
        SimpleContainer barrel = new SimpleContainer(new ItemStack(Items.DIAMOND, 4));
        var plan = snapshot.reconcile(open(inventory), List.of(open(barrel)));
        // The barrel changes between reconcile and commit, so the commit is refused and the
        // inventory stays empty.
        barrel.setItem(0, new ItemStack(Items.DIAMOND, 1));
        assertFalse(plan.commit());
        assertTrue(inventory.getItem(0).isEmpty());

        boolean[] reachable = {true};
        var closing = new ResourceLedger.Endpoint(barrel, () -> reachable[0]);
        plan = snapshot.reconcile(open(inventory), List.of(closing));
        // The barrel stops being reachable after planning, so the commit is refused and the barrel
        // keeps its 1 diamond.
        reachable[0] = false;
        assertFalse(plan.commit());
        assertEquals(1, barrel.getItem(0).getCount());
        // Reconciling a two-slot snapshot against a three-slot container throws instead of
        // planning.
        assertThrows(IllegalArgumentException.class, () -> snapshot.reconcile(open(new SimpleContainer(3)), List.of()));
    }

    @Test
    void aTemporalRestoreSkipsASnapshotOfALargerContainer() {
        // The snapshot was taken of three slots; the container now at that place has one.
        var snapshot = new ResourceLedger.Snapshot(new SimpleContainer(new ItemStack(Items.ARROW), ItemStack.EMPTY, ItemStack.EMPTY));
        SimpleContainer smaller = new SimpleContainer(1);
        var batch = new TemporalResources.Batch(List.of());
        batch.restore(List.of(new TemporalResources.Demand(open(smaller), snapshot)));
        // The batch still commits successfully, but it leaves the one-slot container empty, so the
        // mismatched snapshot is passed over without failing the batch.
        assertTrue(batch.commit());
        assertTrue(smaller.getItem(0).isEmpty());
    }
}

/*
 * Tests CompanionEquipmentMenu, which a sneaking owner opens by using their Human. A shift-click
 * from the owner's inventory moves an equippable item onto the matching body slot and the rest
 * into the companion's pack. Each test first spawns the human at one block from the owner and
 * makes it loyal to the owner, with a stranger standing nearby. All moves stop once the owner is
 * out of reach.
 */
package net.fenvilia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.Equippable;
import net.fenvilia.TestGame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Shift-using an owned human opens its equipment menu; shift-clicks dress it or fill its pack. */
class CompanionEquipmentMenuTest {
    /**
     * Both players are created sneaking in the setup. Each test turns sneaking off only where it
     * checks that case.
     */
    private ServerPlayer owner, stranger;
    private Human human;

    /**
     * The human stands one block from the owner and about 1.4 blocks from the stranger, so only
     * ownership tells the two players apart.
     */
    @BeforeEach
    void ownedHuman() {
        MinecraftServer server = TestGame.server();
        owner = TestGame.player(server, "Owner", new ArrayList<>());
        stranger = TestGame.player(server, "Stranger", new ArrayList<>());
        human = FenviliaEntities.HUMAN.get().create(server.overworld(), EntitySpawnReason.COMMAND);
        human.setPos(1, 64, 0);
        server.overworld().addFreshEntity(human);
        human.replaceLoyalty(owner);
        owner.setPos(0, 64, 0);
        stranger.setPos(0, 64, 1);
        owner.setShiftKeyDown(true);
        stranger.setShiftKeyDown(true);
    }

    /**
     * Finds the menu index of a slot backed by the owner's own inventory. The search starts at
     * OWNER_START and matches both the container and the inventory index. It throws if no such
     * slot exists.
     */
    private int ownerSlot(CompanionEquipmentMenu menu, int index) {
        for (int i = CompanionEquipmentMenu.OWNER_START; i < menu.slots.size(); i++)
            if (menu.slots.get(i).container == owner.getInventory() && menu.slots.get(i).getContainerSlot() == index) return i;
        throw new AssertionError("no slot for inventory " + index);
    }

    @Test
    void onlyTheSneakingOwnerOpensTheMenu() {
        // The stranger is sneaking and in range, yet no menu opens, because only the loyal owner
        // qualifies.
        human.mobInteract(stranger, InteractionHand.MAIN_HAND);
        assertFalse(stranger.containerMenu instanceof CompanionEquipmentMenu);
        owner.setShiftKeyDown(false);
        human.mobInteract(owner, InteractionHand.MAIN_HAND);
        assertFalse(owner.containerMenu instanceof CompanionEquipmentMenu);
        owner.setShiftKeyDown(true);
        human.mobInteract(owner, InteractionHand.MAIN_HAND);
        CompanionEquipmentMenu menu = assertInstanceOf(CompanionEquipmentMenu.class, owner.containerMenu);
        // The menu must point to this exact human. stillValid accepts the owner and rejects the
        // stranger.
        assertTrue(menu.companion == human && menu.stillValid(owner));
        assertFalse(menu.stillValid(stranger));
    }

    @Test
    void shiftClickWearsOneHelmetAndPacksTheRestButNeverFillsTheHands() {
        human.mobInteract(owner, InteractionHand.MAIN_HAND);
        CompanionEquipmentMenu menu = (CompanionEquipmentMenu) owner.containerMenu;
        // A stack of two diamonds made equippable in HEAD. Quick-moving it should put one on the
        // head and the other in the pack.
        ItemStack helmets = new ItemStack(Items.DIAMOND, 2);
        helmets.set(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD, null, Optional.empty(), Optional.empty(),
                Optional.empty(), true, true, true, false, false, null));
        owner.getInventory().setItem(9, helmets);
        owner.getInventory().setItem(10, new ItemStack(Items.STICK, 16));

        menu.clicked(ownerSlot(menu, 9), 0, ContainerInput.QUICK_MOVE, owner);
        assertEquals(1, human.getItemBySlot(EquipmentSlot.HEAD).getCount());
        // The second diamond cannot share the occupied head slot, so it lands in pack slot 0.
        assertEquals(1, human.inventory().getItem(0).getCount());
        menu.clicked(ownerSlot(menu, 10), 0, ContainerInput.QUICK_MOVE, owner);
        // Sticks are not equippable and must go to the pack, leaving the main hand empty.
        assertTrue(human.getMainHandItem().isEmpty());
        assertEquals(16, human.inventory().getItem(1).getCount());
        assertTrue(owner.getInventory().getItem(10).isEmpty());

        // Out of reach, clicks no longer move anything.
        owner.setPos(20, 64, 0);
        menu.clicked(CompanionEquipmentMenu.MAIN_HAND + 2, 0, ContainerInput.QUICK_MOVE, owner);
        menu.clicked(7, 0, ContainerInput.QUICK_MOVE, owner);
        assertEquals(16, human.inventory().getItem(1).getCount());
    }
}

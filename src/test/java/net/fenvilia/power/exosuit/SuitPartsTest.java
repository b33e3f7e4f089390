/*
 * Tests the exosuit part items: decoding and checking of the per-part data record, building a
 * four-piece suit, set compatibility, one-time durability doubling, and the helmet mask command.
 * Every test needs the boot step first, because it registers the items before any stack is made.
 * The primitive helper builds the suit most checks use, with chest modules handed in and the parts
 * returned in slot order.
 */
package net.fenvilia.power.exosuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fenvilia.TestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.Equippable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SuitPartsTest {
    @BeforeAll
    static void boot() {
        // Registers the exosuit pieces, which are addon-pack items.
        TestGame.boot();
    }

    /**
     * Builds a primitive suit named Alpha with one colour and light 0; index 0 is the helmet, 1
     * the chest and 2 the leggings, which the index checks below depend on.
     */
    private static List<ItemStack> primitive(List<ItemStack> modules) {
        return SuitParts.create(AssemblyDefinitions.PRIMITIVE, "Alpha", List.of(0x112233), 0, modules);
    }

    @Test
    void partDataDecodesWithTheStandardLiveryAndRefusesBadValues() {
        var codec = SuitParts.Data.CODEC;
        // The JSON has two colours and no livery field, so the livery falls back to "standard" and
        // two colours give two paint channels.
        var data = codec.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"model\":\"fenvilia:mark2_exosuit\",\"name\":\"Alpha\",\"part\":\"boots\",\"colors\":[255,65280],\"light\":0}")).getOrThrow();
        assertEquals("standard", data.livery());
        assertEquals(2, SuitParts.paintChannels(data));
        // 16777216 is one past 0xFFFFFF, the largest 24-bit colour, so the codec reports an error
        // instead of a value.
        assertTrue(codec.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"model\":\"fenvilia:mark2_exosuit\",\"name\":\"Alpha\",\"part\":\"boots\",\"colors\":[16777216],\"light\":0}")).error().isPresent());
        // A non-standard livery only fits a heavy model, and only known parts exist.
        String livery = HeavyLiveries.IDS.get(1);
        // The record constructor throws on its own, so bad data can't be built in code either, not
        // only refused by the codec.
        assertThrows(IllegalArgumentException.class, () -> new SuitParts.Data(AssemblyDefinitions.MARK2, "A", "boots", List.of(1), 0, livery));
        assertThrows(IllegalArgumentException.class, () -> new SuitParts.Data(AssemblyDefinitions.MARK2, "A", "gloves", List.of(1), 0));
        // A single colour on a heavy model with a non-standard livery still reports three
        // channels, so the channel count doesn't simply follow the length of the colours list.
        assertEquals(3, SuitParts.paintChannels(new SuitParts.Data(AssemblyDefinitions.HEAVY1, "A", "boots", List.of(1), 0, livery)));
    }

    @Test
    void aBuiltSuitIsFourMatchingNamedPartsWithModulesOnTheChestOnly() {
        List<ItemStack> suit = primitive(List.of(new ItemStack(Items.DIAMOND)));
        assertEquals(4, suit.size());
        // valid checks the stack against both its slot index and the model, so the helmet fails
        // when asked about index 1.
        for (int i = 0; i < 4; i++) assertTrue(SuitParts.valid(suit.get(i), i, AssemblyDefinitions.PRIMITIVE));
        assertFalse(SuitParts.valid(suit.get(0), 1, AssemblyDefinitions.PRIMITIVE));
        assertEquals("Alpha — Leggings", suit.get(2).get(DataComponents.CUSTOM_NAME).getString());
        assertTrue(suit.get(1).has(DataComponents.CONTAINER));
        assertFalse(suit.get(0).has(DataComponents.CONTAINER));
        // An empty module stack adds no container component to the chest.
        assertFalse(primitive(List.of(ItemStack.EMPTY)).get(1).has(DataComponents.CONTAINER));
        assertTrue(SuitParts.compatible(suit));
        // Two helmets, or parts of different suits, are not one set.
        assertFalse(SuitParts.compatible(List.of(suit.get(0), suit.get(0), suit.get(2), suit.get(3))));
        List<ItemStack> mixed = new ArrayList<>(suit);
        // Only the boots are swapped for a Mark II part named Beta, so one foreign part is enough
        // to break the set.
        mixed.set(3, SuitParts.create(AssemblyDefinitions.MARK2, "Beta", List.of(1, 2), 0, List.of()).get(3));
        assertFalse(SuitParts.compatible(mixed));
        // A part still at its old durability is doubled once.
        ItemStack helmet = suit.get(0);
        // 454 is the old value; the first call doubles it to 908 and the second leaves it alone,
        // so normalizing can safely run on every pass over a part.
        helmet.set(DataComponents.MAX_DAMAGE, 454);
        SuitParts.normalizeDurability(helmet, 0);
        SuitParts.normalizeDurability(helmet, 0);
        assertEquals(908, helmet.getMaxDamage());
    }

    @Test
    void theHelmetCommandClosesTheMaskAndRefusesWithoutAHelmet() throws Exception {
        var server = TestGame.server();
        var player = TestGame.player(server, "Pilot", new ArrayList<>());
        var commands = TestGame.commands();
        var source = TestGame.source(player, PermissionSet.NO_PERMISSIONS);
        // With nothing worn on the head the command reports 0, meaning it did nothing.
        assertEquals(0, commands.execute("exosuit helmet close", source));
        ItemStack helmet = primitive(List.of()).get(0);
        // Gives the stack a head-slot equippable component before it is worn.
        helmet.set(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD, null, Optional.empty(), Optional.empty(),
                Optional.empty(), true, true, false, true, false, null));
        // The mask starts open so that the close command has a change to make.
        helmet.set(SuitParts.MASK_OPEN.get(), true);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        // A result of 1 is success, and the worn helmet's mask flag then reads false.
        assertEquals(1, commands.execute("exosuit helmet close", source));
        assertFalse(player.getItemBySlot(EquipmentSlot.HEAD).get(SuitParts.MASK_OPEN.get()));
        // Opening a closed mask needs suit power, which an unpowered primitive helmet lacks.
        assertEquals(0, commands.execute("exosuit helmet toggle", source));
        // After the refused toggle the mask is still closed.
        assertFalse(SuitParts.maskOpen(player));
    }
}

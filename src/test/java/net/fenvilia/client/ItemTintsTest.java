/*
 * Checks item-model tints: each part of an arrow shows its dye from the stack's profile or the
 * model's default, and the two parts of a quiver's trim are tinted separately. The client is
 * booted first so item components and registries exist.
 */
package net.fenvilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.fenvilia.TestGame;
import net.fenvilia.weapon.ArrowProfile;
import net.fenvilia.weapon.Quiver;
import net.fenvilia.weapon.SpecialArrows;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Item-model tints read from a stack's dye data, with the model's default for undyed parts. */
class ItemTintsTest {
    @BeforeAll
    static void boot() {
        TestGame.boot();
    }

    @Test
    void arrowPartsShowTheirDyeOrTheModelDefault() {
        // 8421504 is 0x808080 in decimal, so an undyed shaft comes back as 0xFF808080, with full
        // alpha added.
        ArrowPartTint shaft = ArrowPartTint.CODEC.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"part\":1,\"default\":8421504}")).getOrThrow();
        ItemStack arrow = new ItemStack(Items.ARROW);
        assertEquals(0xFF808080, shaft.calculate(arrow, null, null));
        // Dyes only part 1, so part 0 keeps showing its default.
        arrow.set(SpecialArrows.PROFILE, ArrowProfile.DEFAULT.withVisual(ArrowProfile.DEFAULT.visual()
                .withColors(ArrowProfile.Colors.DEFAULT.with(1, 0x00AA00))));
        assertEquals(0xFF00AA00, shaft.calculate(arrow, null, null));
        assertEquals(0xFF123456, new ArrowPartTint(0, 0x123456).calculate(arrow, null, null));
        // A part index of 3 is refused when the tint is decoded.
        assertTrue(ArrowPartTint.CODEC.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"part\":3,\"default\":0}")).isError());
    }

    @Test
    void quiverRimAndStrapsAreTintedSeparately() {
        ItemStack quiver = new ItemStack(Quiver.ITEM.get());
        // The first trim colour is red; the second is -1.
        quiver.set(Quiver.TRIM, new Quiver.TrimColors(0xFF0000, -1));
        assertEquals(0xFFFF0000, new QuiverTrimTint(true, 0x333333).calculate(quiver, null, null));
        // With the second colour at -1, that trim part shows the default 0x333333.
        assertEquals(0xFF333333, new QuiverTrimTint(false, 0x333333).calculate(quiver, null, null));
    }
}

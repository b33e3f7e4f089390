/*
 * Checks that the tint transformer multiplies colour channels only inside its region and keeps
 * alpha, and that with desaturation on a pixel is turned to grey before being tinted by a decimal
 * colour.
 */
package net.fenvilia.client.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Function;

import com.mojang.blaze3d.platform.NativeImage;
import org.junit.jupiter.api.Test;

class TintTransformerTest {
    @Test
    void tintMultipliesOnlyTheRegionAndKeepsAlpha() {
        NativeImage image = new NativeImage(3, 2, true);
        // Every pixel starts as 0x80C86432, so any pixel that changes can only have been tinted.
        for (int y = 0; y < 2; y++) for (int x = 0; x < 3; x++) image.setPixel(x, y, 0x80C86432);
        // The colour resolver maps the key to 800000, and the region is the list 1, 0, 5, 1; in
        // the checks below, row 0 from column 1 onward changes, while column 0 and row 1 stay as
        // they were.
        new TintTransformer("#COLOR", List.of(1, 0, 5, 1)).transform(image, null,
                Function.<String>identity().andThen(v -> v.equals("#COLOR") ? "#800000" : v));
        // Red 200 * 128 / 255 = 100; green and blue are multiplied by zero.
        assertEquals(0x80640000, image.getPixel(1, 0));
        assertEquals(0x80640000, image.getPixel(2, 0));
        assertEquals(0x80C86432, image.getPixel(0, 0));
        assertEquals(0x80C86432, image.getPixel(1, 1));
    }

    @Test
    void desaturateTurnsToGreyBeforeTheDecimalTint() {
        NativeImage image = new NativeImage(1, 1, true);
        image.setPixel(0, 0, 0xFFFFFFFF);
        // White desaturated and tinted white stays white.
        new TintTransformer(String.valueOf(0xFFFFFF), List.of(), true).transform(image, null, Function.identity());
        assertEquals(0xFFFFFFFF, image.getPixel(0, 0));
        image.setPixel(0, 0, 0xFF0000FF);
        new TintTransformer(String.valueOf(0xFFFFFF), List.of(), true).transform(image, null, Function.identity());
        // Blue alone weighs 19/256 of the luma: 255 * 19 >> 8 = 18.
        assertEquals(0xFF121212, image.getPixel(0, 0));
    }
}

// Stand-in for Minecraft's DyedItemColor: only the members Fenvilia uses.
package net.minecraft.world.item.component;

/** A dyed item's colour as 0xRRGGBB. */
public record DyedItemColor(int rgb) implements TooltipProvider {
    /** The colour saved, and sent, as its number. */
    public static final com.mojang.serialization.Codec<DyedItemColor> CODEC = com.mojang.serialization.Codec.INT.xmap(DyedItemColor::new, DyedItemColor::rgb);

    /** The stack's dyed colour, or {@code fallback} when it is not dyed. */
    public static int getOrDefault(net.minecraft.world.item.ItemStack stack, int fallback) {
        DyedItemColor color = stack.get(net.minecraft.core.component.DataComponents.DYED_COLOR);
        return color != null ? color.rgb() : fallback;
    }

    /**
     * Mixes dyes into a colour: averages the RGB of the old colour (if any) and of every dye, then
     * scales the average so its brightest channel equals the average brightest channel of the
     * colours mixed, so mixing never darkens the result.
     */
    public static DyedItemColor applyDyes(DyedItemColor old, java.util.List<net.minecraft.world.item.DyeColor> dyes) {
        // Minecraft's version takes an item stack and returns the dyed stack; this stub works on
        // the colour alone.
        long red = 0, green = 0, blue = 0, brightest = 0;
        int count = 0;
        java.util.List<Integer> colors = new java.util.ArrayList<>();
        if (old != null) colors.add(old.rgb());
        for (net.minecraft.world.item.DyeColor dye : dyes) colors.add(dye.getTextureDiffuseColor());
        for (int color : colors) {
            int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
            red += r;
            green += g;
            blue += b;
            brightest += Math.max(r, Math.max(g, b));
            count++;
        }
        if (count == 0) return old;
        double r = (double) red / count, g = (double) green / count, b = (double) blue / count;
        double max = Math.max(r, Math.max(g, b));
        double scale = max == 0 ? 0 : ((double) brightest / count) / max;
        return new DyedItemColor((int) (r * scale) << 16 | (int) (g * scale) << 8 | (int) (b * scale));
    }

}

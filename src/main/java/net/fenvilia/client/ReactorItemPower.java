package net.fenvilia.client;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.fenvilia.power.exosuit.ArcReactor;

/**
 * Item tint source showing an arc reactor item's stored power: the core glows at its full colour
 * when charged and dims towards a quarter of it as the stored energy runs out.
 *
 * @param color the core colour at full charge, RGB
 */
public record ReactorItemPower(int color) implements ItemTintSource {
    /** Lowest brightness, shown by an empty reactor. */
    static final float DIM = 0.25F;

    /** The colour is optional and defaults to the reactor's pale blue. */
    public static final MapCodec<ReactorItemPower> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.optionalFieldOf("color", 0x8FE9FF).forGetter(ReactorItemPower::color)).apply(instance, ReactorItemPower::new));

    /**
     * Charge fraction of a reactor stack, 0 to 1, from its synced state and spec; 0 for anything
     * that is not a reactor.
     */
    static float charge(ItemStack stack) {
        if (!ArcReactor.is(stack)) return 0F;
        int capacity = ArcReactor.spec(stack).capacity();
        // A capacity of zero or less would divide by zero, so it reads as empty; the clamp keeps
        // an energy above capacity, or below zero, within 0 to 1.
        return capacity <= 0 ? 0F : Math.clamp((float) ArcReactor.read(stack).energy() / capacity, 0F, 1F);
    }

    /** Scales each channel of the colour by the brightness and makes it opaque. */
    static int dim(int rgb, float brightness) {
        // Brightness never exceeds 1, so each channel stays within 0 to 255 and never spills into
        // its neighbour. For example, 0x8F (143) at 0.25 rounds 35.75 up to 36.
        int r = Math.round(((rgb >> 16) & 0xFF) * brightness);
        int g = Math.round(((rgb >> 8) & 0xFF) * brightness);
        int b = Math.round((rgb & 0xFF) * brightness);
        // The configured colour is plain RGB, so full alpha is forced here.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    public int calculate(ItemStack stack, ClientLevel level, LivingEntity entity) {
        // Brightness runs linearly from DIM when empty to 1 when full. Half charge gives 0.25 +
        // 0.75 * 0.5 = 0.625.
        return dim(color, DIM + (1F - DIM) * charge(stack));
    }

    @Override
    public MapCodec<? extends ItemTintSource> type() {
        return CODEC;
    }

    /**
     * Registers the tint source; item model files name it {@code fenvilia:reactor_power}.
     *
     * @param bus the mod event bus
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterColorHandlersEvent.ItemTintSources event) ->
                event.register(Identifier.parse("fenvilia:reactor_power"), CODEC));
    }
}

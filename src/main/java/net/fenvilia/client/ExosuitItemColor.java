/*
 * Supplies item tints for suit parts from the part's data component. An item model selects this
 * source through its codec, with optional light and channel fields. calculate runs for each tinted
 * render, and register adds the codec under its identifier when the tint-source registration event
 * fires.
 */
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
import net.fenvilia.power.exosuit.Mark5Suitcase;
import net.fenvilia.power.exosuit.SuitParts;

/** Item tint source taking its colour from the suit part's data: the light colour, or the colour of the given channel. A Mark 5 suitcase uses its service part. */
public record ExosuitItemColor(boolean light, int channel) implements ItemTintSource {

    /**
     * Both fields are optional, so a bare entry decodes as light false and channel 0. A channel
     * outside 0 to 7 fails decoding.
     */
    public static final MapCodec<ExosuitItemColor> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("light", false).forGetter(ExosuitItemColor::light),
            Codec.intRange(0, 7).optionalFieldOf("channel", 0).forGetter(ExosuitItemColor::channel)).apply(instance, ExosuitItemColor::new));

    public ExosuitItemColor(boolean light) {
        this(light, 0);
    }

    @Override
    public int calculate(ItemStack stack, ClientLevel level, LivingEntity entity) {
        // A suitcase takes its colour from the stack returned by servicePart(stack, 1) rather than
        // from its own data.
        ItemStack part = Mark5Suitcase.is(stack) ? Mark5Suitcase.servicePart(stack, 1) : stack;
        SuitParts.Data data = part.get(SuitParts.DATA.get());
        // Without data, fixed greys are used. The channel index is clamped to the last colour, so
        // channel 5 on a three-colour list reads index 2.
        int rgb = data == null ? (light ? 0xD8EFFF : 0xAFAFAF)
                : light ? data.light() : data.colors().get(Math.min(channel, data.colors().size() - 1));
        // ORing in 0xFF000000 sets full alpha whatever the top byte held, so 0xAFAFAF becomes
        // 0xFFAFAFAF.
        return 0xFF000000 | rgb;
    }

    @Override
    public MapCodec<? extends ItemTintSource> type() {
        return CODEC;
    }

    public static void register(IEventBus bus) {
        bus.addListener((RegisterColorHandlersEvent.ItemTintSources ev) ->
                ev.register(Identifier.parse("fenvilia:exosuit_item_color"), CODEC));
    }
}

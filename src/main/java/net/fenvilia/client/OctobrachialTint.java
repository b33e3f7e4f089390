/*
 * Supplies item tint colours from a per-stack finish. The codec reads a channel index and a
 * default colour from the model, and calculate looks up that channel's stored colour on the stack.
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
import net.fenvilia.cybernetics.OctantFinish;

/** Client tint source for Octobrachial finish channels. */
public record OctobrachialTint(int channel, int fallback) implements ItemTintSource {
    /**
     * Channel is limited to 0..4 because it indexes OctantFinish.Channel.values(). The JSON key is
     * "default", not fallback, and holds a 24-bit RGB with no alpha.
     */
    public static final MapCodec<OctobrachialTint> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.intRange(0, 4).fieldOf("channel").forGetter(OctobrachialTint::channel),
                    Codec.intRange(0, 0xFFFFFF).fieldOf("default").forGetter(OctobrachialTint::fallback))
                    .apply(instance, OctobrachialTint::new));

    public static void register(IEventBus modEventBus) {
        // Registers the codec under the tint type id that item models name.
        modEventBus.addListener((RegisterColorHandlersEvent.ItemTintSources event) ->
                event.register(Identifier.parse("fenvilia:octobrachial_finish"), CODEC));
    }

    @Override
    public int calculate(ItemStack stack, ClientLevel level, LivingEntity entity) {
        int value = OctantFinish.read(stack).get(OctantFinish.Channel.values()[channel]);
        // A negative stored value means no colour, so the fallback is used; alpha is forced
        // opaque, e.g. value -1 with default 0x336699 gives 0xFF336699.
        return 0xFF000000 | (value < 0 ? fallback : value);
    }

    @Override
    public MapCodec<? extends ItemTintSource> type() {
        return CODEC;
    }
}

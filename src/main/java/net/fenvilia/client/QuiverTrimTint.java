/*
 * Item tint source, registered under fenvilia:quiver_trim, that reads a quiver stack's trim colour
 * component and returns an opaque ARGB tint; its codec lets item model definitions choose rim or
 * strap colour and a fallback.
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
import net.fenvilia.weapon.Quiver;

/**
 * Tints a quiver with its rim or strap trim colour, using the default when the
 * trim colour is unset.
 */
public record QuiverTrimTint(boolean rim, int fallback) implements ItemTintSource {

    /**
     * The JSON field "default" maps to fallback and is limited to 0–0xFFFFFF, so alpha cannot be
     * set there.
     */
    public static final MapCodec<QuiverTrimTint> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.fieldOf("rim").forGetter(QuiverTrimTint::rim),
            Codec.intRange(0, 0xFFFFFF).fieldOf("default").forGetter(QuiverTrimTint::fallback)
    ).apply(i, QuiverTrimTint::new));

    public static void register(IEventBus mod) {
        mod.addListener((RegisterColorHandlersEvent.ItemTintSources event) ->
                event.register(Identifier.parse("fenvilia:quiver_trim"), CODEC));
    }

    @Override
    public int calculate(ItemStack stack, ClientLevel level, LivingEntity entity) {
        // A stack without the trim component uses TrimColors.DEFAULT.
        var trim = stack.getOrDefault(Quiver.TRIM, Quiver.TrimColors.DEFAULT);
        var rgb = rim ? trim.rim() : trim.straps();
        // A negative channel value counts as unset and takes the fallback; alpha is always forced
        // full, so straps 0x8B5A2B give 0xFF8B5A2B.
        return 0xFF000000 | (rgb < 0 ? fallback : rgb);
    }

    @Override
    public MapCodec<? extends ItemTintSource> type() {
        return CODEC;
    }
}

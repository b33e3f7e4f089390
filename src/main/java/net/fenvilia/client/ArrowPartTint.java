/*
 * Item tint source that colors one layer of an arrow item model. register adds a listener that
 * makes the codec known under fenvilia:arrow_part, so item models can pick this tint with its part
 * and default fields.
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
import net.fenvilia.weapon.ArrowProfile;
import net.fenvilia.weapon.SpecialArrows;

/** Tints an arrow's item-model layers by part, from the stack's arrow profile
 *  colors, with a default when the part has no color. */
public record ArrowPartTint(int part, int fallback) implements ItemTintSource {

    /**
     * Part is limited to slots 0-2 and default to a 24-bit RGB value, so the fallback carries no
     * alpha bits.
     */
    public static final MapCodec<ArrowPartTint> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 2).fieldOf("part").forGetter(ArrowPartTint::part),
            Codec.intRange(0, 0xFFFFFF).fieldOf("default").forGetter(ArrowPartTint::fallback)
    ).apply(i, ArrowPartTint::new));

    public static void register(IEventBus bus) {
        bus.addListener((RegisterColorHandlersEvent.ItemTintSources event) ->
                event.register(Identifier.parse("fenvilia:arrow_part"), CODEC));
    }

    @Override
    public int calculate(ItemStack stack, ClientLevel level, LivingEntity entity) {
        // Stacks without a profile use the default profile; a negative part color means none, so
        // the fallback applies.
        int packed = stack.getOrDefault(SpecialArrows.PROFILE, ArrowProfile.DEFAULT).visual().colors().part(part);
        // Alpha is forced to full: packed 0x3366CC gives 0xFF3366CC, and -1 with default 0xFFFFFF
        // gives 0xFFFFFFFF.
        return 0xFF000000 | (packed < 0 ? fallback : packed);
    }

    @Override
    public MapCodec<? extends ItemTintSource> type() {
        return CODEC;
    }
}

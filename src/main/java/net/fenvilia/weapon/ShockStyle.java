/*
 * Holds an optional aura resource and a burst resource for shock visuals. The codec keeps a
 * missing aura empty, which hides it, while a missing burst falls back to the cyan resource.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public record ShockStyle(Optional<Identifier> aura, Identifier burst) {
    public static final Identifier CYAN = Identifier.parse("fenvilia:shock/cyan");
    public static final ShockStyle DEFAULT = new ShockStyle(Optional.of(CYAN), CYAN);
    public static final Codec<ShockStyle> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.optionalFieldOf("aura").forGetter(ShockStyle::aura),
            Identifier.CODEC.optionalFieldOf("burst", CYAN).forGetter(ShockStyle::burst)
    ).apply(instance, ShockStyle::new));
}

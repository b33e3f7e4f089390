/*
 * Holds the tuning for one companion and reads it from data through CODEC. DEFAULT repeats the
 * codec's defaults, so settings decoded from an empty map are equal to DEFAULT.
 */
package net.fenvilia.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.Identifier;

/** Settings for a companion. */
public record CompanionSettings(double health, double damage, double speed, int lifetime,
                                boolean followOwner, boolean defendOwner, boolean retaliate,
                                boolean wander, boolean copyEquipment, boolean showName,
                                boolean invulnerable, boolean noGravity,
                                double followStart, double followStop,
                                List<Identifier> powers) {
    /**
     * 3600 lifetime ticks last 180 seconds at the standard twenty ticks a second. These values
     * must stay matched with the codec defaults below.
     */
    public static final CompanionSettings DEFAULT = new CompanionSettings(
            100D, 8D, 0.4D, 3600, true, true, true, false,
            false, true, false, false, 10D, 2D, List.of());

    /**
     * The key lifetime_ticks fills lifetime, and every other key is the snake-case form of its
     * component name. Lifetime can go up to 24000000 ticks, about 333 hours. Each range is checked
     * on its own, and a present value outside its range fails decoding. With fifteen fields, the
     * group is one short of the builder's sixteen-field limit.
     */
    public static final Codec<CompanionSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(1D, 100000D).optionalFieldOf("health", 100D).forGetter(CompanionSettings::health),
            Codec.doubleRange(0D, 100000D).optionalFieldOf("damage", 8D).forGetter(CompanionSettings::damage),
            Codec.doubleRange(0D, 10D).optionalFieldOf("speed", 0.4D).forGetter(CompanionSettings::speed),
            Codec.intRange(0, 24000000).optionalFieldOf("lifetime_ticks", 3600).forGetter(CompanionSettings::lifetime),
            Codec.BOOL.optionalFieldOf("follow_owner", true).forGetter(CompanionSettings::followOwner),
            Codec.BOOL.optionalFieldOf("defend_owner", true).forGetter(CompanionSettings::defendOwner),
            Codec.BOOL.optionalFieldOf("retaliate", true).forGetter(CompanionSettings::retaliate),
            Codec.BOOL.optionalFieldOf("wander", false).forGetter(CompanionSettings::wander),
            Codec.BOOL.optionalFieldOf("copy_equipment", false).forGetter(CompanionSettings::copyEquipment),
            Codec.BOOL.optionalFieldOf("show_name", true).forGetter(CompanionSettings::showName),
            Codec.BOOL.optionalFieldOf("invulnerable", false).forGetter(CompanionSettings::invulnerable),
            Codec.BOOL.optionalFieldOf("no_gravity", false).forGetter(CompanionSettings::noGravity),
            Codec.doubleRange(0D, 128D).optionalFieldOf("follow_start", 10D).forGetter(CompanionSettings::followStart),
            Codec.doubleRange(0D, 128D).optionalFieldOf("follow_stop", 2D).forGetter(CompanionSettings::followStop),
            Identifier.CODEC.listOf().optionalFieldOf("powers", List.of()).forGetter(CompanionSettings::powers)
    ).apply(i, CompanionSettings::new));
}

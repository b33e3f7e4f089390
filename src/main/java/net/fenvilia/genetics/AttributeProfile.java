/*
 * Reads a player's stat values, stat tiers, flags and development values into one immutable
 * snapshot. For each entry in STATS, read scans that stat's tier ability nodes in the given power
 * and pairs the highest unlocked tier with the integer stored in the player's attachment. The
 * flags and the four development floats come from attachments under fixed keys. Callers need a
 * player whose attachments hold an Integer for every stat, a Boolean for every flag and a Float
 * for every development key.
 */
package net.fenvilia.genetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class AttributeProfile {
    public record Stat(String key, String label, int color) {
        public int maximum() {
            // Regeneration is capped at 7 and every other stat at 100. fraction divides by this
            // cap, so a regeneration raw value of 7 fills the bar completely.
            return key.equals("regeneration") ? 7 : 100;
        }

        public String node() {
            // Tier ability nodes for regeneration use the "recovery" prefix, while its attachment
            // key still uses "regeneration".
            return key.equals("regeneration") ? "recovery" : key;
        }
    }

    public static final List<Stat> STATS = List.of(
            new Stat("vitality", "Vitality", 0xFF0000),
            new Stat("regeneration", "Recovery", 0xFF8383),
            new Stat("strength", "Strength", 0x373737),
            new Stat("speed", "Speed", 0xFFFF00),
            new Stat("resistance", "Resistance", 0x0000FF),
            new Stat("toughness", "Toughness", 0x86A3F6),
            new Stat("knockback_resistance", "Knockback Resistance", 0x828282),
            new Stat("jump_boost", "Jump Boost", 0xECA202),
            new Stat("agility", "Agility", 0x199819),
            new Stat("flight", "Flight", 0xFFFFFF));

    public static final List<String> FLAGS = List.of(
            "fire_resistance", "cold_resistance", "oxygen_independence", "enhanced_vision", "saturation");

    /**
     * Tiers are ordered from lowest to highest. read depends on this order, because each later
     * unlocked code overwrites the earlier one.
     */
    private static final List<String> TIERS = List.of("f", "e", "d", "c", "b", "a", "s");

    public record Row(Stat stat, int raw, String tier) {
        public double fraction() {
            // A raw value of 50 on a 100 cap gives 0.5. A raw value of 9 on regeneration gives
            // 9/7, which is clamped to 1.
            return Math.clamp((double) raw / stat.maximum(), 0D, 1D);
        }
    }

    public record Snapshot(List<Row> rows, List<Boolean> flags, List<Float> development) {
    }

    private AttributeProfile() {
    }

    public static Snapshot read(LivingEntity player, PowerInstance power) {
        ArrayList<Row> rows = new ArrayList<>();
        for (Stat stat : STATS) {
            // The tier stays "-" when no tier node for this stat exists or is unlocked.
            String tier = "-";
            for (String code : TIERS) {
                // Node keys look like "recovery_c_tier" for regeneration or "speed_s_tier" for
                // speed.
                AbilityInstance<?> ability = power.getAbilities().get(stat.node() + "_" + code + "_tier");
                if (ability != null && ability.isUnlocked()) {
                    tier = code.toUpperCase(Locale.ROOT);
                }
            }
            // Row takes a primitive int, so a null attachment value would throw
            // NullPointerException when it is unboxed.
            rows.add(new Row(stat, (Integer) PlayerAttachments.get(player, "fenvilia:attribute/" + stat.key()), tier));
        }
        // The development list has a fixed order: offense, defense, speed, agility.
        return new Snapshot(List.copyOf(rows),
                FLAGS.stream().map(key -> (Boolean) PlayerAttachments.get(player, "fenvilia:attribute/" + key)).toList(),
                List.of((Float) PlayerAttachments.get(player, "fenvilia:offense/development"),
                        (Float) PlayerAttachments.get(player, "fenvilia:defense/development"),
                        (Float) PlayerAttachments.get(player, "fenvilia:speed/development"),
                        (Float) PlayerAttachments.get(player, "fenvilia:agility/development")));
    }
}

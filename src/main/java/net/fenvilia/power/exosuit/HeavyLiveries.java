package net.fenvilia.power.exosuit;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/**
 * Liveries of the Heavy Assault suit. A livery id is stored on every part's data record; the
 * standard livery paints two plate channels, every other livery three.
 */
public final class HeavyLiveries {
    /**
     * Livery ids in the order the assembly screen cycles them. Each id is at most 16 characters,
     * the limit of the service payload, and contains no underscore so condition keys stay
     * unambiguous.
     */
    public static final List<String> IDS = List.of("standard", "navy", "desert");

    /**
     * Default plate colours per livery, as packed RGB. The standard palette equals the heavy
     * model's default colours in AssemblyBench.colors; the others fill all three paint channels.
     */
    private static final Map<String, List<Integer>> PALETTES = Map.of(
            "standard", List.of(0x36393f, 0xcdd2d8),
            "navy", List.of(0x1f2c45, 0x8c97a8, 0xc8a24a),
            "desert", List.of(0xb79a6b, 0x6a5a3f, 0x3b3f37));

    /** True for a known livery id; null is never valid. */
    public static boolean valid(String id) {
        return id != null && IDS.contains(id);
    }

    /**
     * The livery's default colours, never empty. An unknown id gives the standard palette, so a
     * caller taking the first colour always gets one.
     */
    public static List<Integer> palette(String id) {
        // valid(id) guarantees the key is in PALETTES, so the standard fallback only matters if an
        // id in IDS had no palette entry.
        return PALETTES.getOrDefault(valid(id) ? id : "standard", PALETTES.get("standard"));
    }

    /**
     * Condition for the exosuit_part key "heavy_livery_&lt;key&gt;". A bare livery id, e.g. "navy",
     * is true while any worn Heavy Assault part carries it; "navy_leggings" checks only the worn
     * leggings. Unknown liveries or part names give false.
     */
    public static boolean condition(LivingEntity e, String key) {
        if (e == null || key == null) return false;
        for (int n = 0; n < SuitParts.PARTS.size(); n++) {
            String suffix = "_" + SuitParts.PARTS.get(n);
            // Part suffixes are tried first, so "navy_leggings" checks only the leggings for
            // "navy". The prefix must still be a valid id, or the result is false.
            if (key.endsWith(suffix)) return livery(e, n, key.substring(0, key.length() - suffix.length()));
        }
        // Only a bare id reaches here. Any worn part carrying it makes the condition true.
        for (int n = 0; n < SuitParts.PARTS.size(); n++) if (livery(e, n, key)) return true;
        return false;
    }

    /** True when the worn heavy part at index n has the given valid livery. */
    private static boolean livery(LivingEntity e, int n, String id) {
        if (!valid(id)) return false;
        var part = SuitWear.modelPart(e, n, AssemblyDefinitions.HEAVY1);
        var data = part.get(SuitParts.DATA.get());
        // A part without a data record counts as not carrying the livery.
        return data != null && data.livery().equals(id);
    }

    private HeavyLiveries() {}
}

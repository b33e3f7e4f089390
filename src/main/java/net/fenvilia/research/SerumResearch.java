/*
 * Validated research policy attached to a serum: its mode, the serum that must come before it,
 * formula pieces, a reagent, beacon exposure ticks and extra serums that must be unlocked. The
 * compact constructor turns null strings and lists into empty ones and throws
 * IllegalArgumentException for any inconsistent combination, so every instance obeys the mode
 * rules. Formula pieces validate their own namespaced IDs and an optional JSON result.
 */
package net.fenvilia.research;

import com.google.gson.JsonObject;

import java.util.List;

public record SerumResearch(
        Mode mode, String previous, List<Piece> pieces, String reagent, int exposureTicks,
        List<String> requiresUnlocked
) {
    public enum Mode { NONE, INITIAL, MINIGAME, FIXED_REAGENT, BEACON }

    public static final SerumResearch NONE = new SerumResearch(Mode.NONE, "", List.of(), "", 0);

    /**
     * Shorthand that leaves the extra unlock requirements empty.
     */
    public SerumResearch(Mode mode, String previous, List<Piece> pieces, String reagent, int exposureTicks) {
        this(mode, previous, pieces, reagent, exposureTicks, List.of());
    }

    public SerumResearch {
        if (mode == null) throw new IllegalArgumentException("Research mode is required");
        previous = previous == null ? "" : previous;
        pieces = pieces == null ? List.of() : List.copyOf(pieces);
        reagent = reagent == null ? "" : reagent;
        requiresUnlocked = requiresUnlocked == null ? List.of() : List.copyOf(requiresUnlocked);
        // Blank or repeated entries fail; for example, ["a","a"] is rejected.
        if (requiresUnlocked.stream().anyMatch(String::isBlank)
                || requiresUnlocked.stream().distinct().count() != requiresUnlocked.size()) {
            throw new IllegalArgumentException("Extra serum unlock requirements must be distinct, nonempty IDs");
        }
        if (mode == Mode.INITIAL && (pieces.isEmpty()
                || pieces.stream().map(Piece::id).distinct().count() != pieces.size())) {
            throw new IllegalArgumentException("Initial research requires distinct formula pieces");
        }
        // && binds tighter than ||: pieces are allowed only for INITIAL, and a previous serum is
        // forbidden for INITIAL and NONE.
        if (mode != Mode.INITIAL && !pieces.isEmpty() || mode == Mode.INITIAL && !previous.isEmpty()
                || mode == Mode.NONE && !previous.isEmpty()) {
            throw new IllegalArgumentException("Conflicting research policy");
        }
        // isBlank is used here, so a whitespace-only previous passes the emptiness check above but
        // fails for these three modes.
        if ((mode == Mode.MINIGAME || mode == Mode.FIXED_REAGENT || mode == Mode.BEACON) && previous.isBlank()) {
            throw new IllegalArgumentException("Later research requires a specific preceding serum");
        }
        // Only FIXED_REAGENT may name a reagent, and it must. Only BEACON may set exposure ticks,
        // and it needs at least 1.
        if ((mode == Mode.FIXED_REAGENT && reagent.isBlank())
                || (mode != Mode.FIXED_REAGENT && !reagent.isEmpty())
                || (mode == Mode.BEACON && exposureTicks < 1)
                || (mode != Mode.BEACON && exposureTicks != 0)) {
            throw new IllegalArgumentException("Invalid physical research requirement");
        }
    }

    public record Piece(
            String id, String sourceItem, String sourceEffect, String reagentTag, String sourceEntityType,
            JsonObject result
    ) {
        public Piece(String id, String sourceItem, String sourceEffect, String reagentTag) {
            this(id, sourceItem, sourceEffect, reagentTag, "", null);
        }

        public Piece(String id, String sourceItem, String sourceEffect, String reagentTag, String sourceEntityType) {
            this(id, sourceItem, sourceEffect, reagentTag, sourceEntityType, null);
        }

        /**
         * The source effect and entity type may be empty, but the ID must be nonblank and the
         * source item and reagent tag must be namespaced IDs.
         */
        public Piece {
            sourceEffect = sourceEffect == null ? "" : sourceEffect;
            sourceEntityType = sourceEntityType == null ? "" : sourceEntityType;
            if (id == null || id.isBlank() || !identifier(sourceItem) || !identifier(reagentTag)
                    || !(sourceEffect.isEmpty() || identifier(sourceEffect))
                    || !(sourceEntityType.isEmpty() || identifier(sourceEntityType))) {
                throw new IllegalArgumentException("Invalid research formula piece");
            }
            // The JSON is deep-copied, so later edits to the caller's object have no effect here.
            // When a count is present, it must be exactly 1.
            if (result != null) {
                result = result.deepCopy();
                if (!result.has("id") || !identifier(result.get("id").getAsString())
                        || result.has("count") && result.get("count").getAsInt() != 1) {
                    throw new IllegalArgumentException("A formula result must specify an item and produce exactly one piece");
                }
            }
        }
    }

    /**
     * Lowercase namespace:path form, where only the path may contain '/': "minecraft:glass_bottle"
     * passes, while "Bottle" and "minecraft" fail.
     */
    private static boolean identifier(String id) {
        return id != null && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }
}

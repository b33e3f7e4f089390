/*
 * Sorts damage sources by their damage type, using tags first and falling back to the words in the
 * type's identifier path.
 */
package net.fenvilia.power;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeNames {
    private static final TagKey<DamageType> ELECTRICITY = TagKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:electricity"));
    private static final TagKey<DamageType> LIGHTNING = TagKey.create(Registries.DAMAGE_TYPE, Identifier.parse("minecraft:is_lightning"));

    private DamageTypeNames() {
    }

    /**
     * Tags are checked first, then the path substrings. Lastly, a token exactly equal to "shock"
     * counts unless the next token starts with "wave": "shock" is true, "shock_wave" is false, and
     * "shockwave" is false. An unregistered type has an empty path and gives false.
     */
    public static boolean electrical(DamageSource source) {
        if (source.is(ELECTRICITY) || source.is(LIGHTNING)) return true;
        var path = source.typeHolder().unwrapKey()
                .map(key -> key.identifier().getPath()).orElse("");
        if (path.contains("electric") || path.contains("lightning")) return true;
        var tokens = path.split("[/._-]+");
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals("shock") && (i + 1 == tokens.length || !tokens[i + 1].startsWith("wave"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only the path, so the same path under any namespace matches.
     */
    public static boolean matches(DamageSource source, String identifier) {
        return source.typeHolder().unwrapKey()
                .map(key -> key.identifier().getPath().equals(identifier)).orElse(false);
    }
}

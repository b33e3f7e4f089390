/*
 * Immutable description of one AI's character: its id, name, role set, colour, appearance, skin
 * details, personality and an optional frozen skin image. The record and its Draft run the same
 * checks in their compact constructors: FrozenSkin.validate for the image, checked() for roles and
 * validate() for the other fields, so no instance exists that failed them. Draft is the form
 * without an id; create() turns it into an AIIdentity with a random UUID. GENERALIST is never
 * stored as a role and is instead derived when all four concrete roles are present.
 */
package net.fenvilia.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * The complete character of one FenviLia artificial intelligence.
 */
public record AIIdentity(UUID id, String name, Set<Kind> roles, int color,
                          Appearance appearance, String skinName, String skinTexture,
                          boolean slim, Personality personality, String skinImage) {

    public static final String DEFAULT_SKIN =
            "minecraft:textures/entity/player/wide/steve.png";

    /**
     * Decoding uses "roles" when present and otherwise expands the single "kind" field through
     * selection(). If neither is present it throws. Encoding always writes "roles" and never
     * "kind". Enum fields decode with valueOf, so an unknown constant name fails, and renaming a
     * constant breaks stored cores. For example, kind "GENERALIST" decodes to all four roles.
     */
    public static final Codec<AIIdentity> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(AIIdentity::id),
            Codec.STRING.fieldOf("name").forGetter(AIIdentity::name),
            Codec.STRING.xmap(Kind::valueOf, Enum::name).listOf()
                    .optionalFieldOf("roles").forGetter(v -> Optional.of(List.copyOf(v.roles()))),
            // Accept cores created by the original single-role AI.
            Codec.STRING.xmap(Kind::valueOf, Enum::name).optionalFieldOf("kind")
                    .forGetter(v -> Optional.empty()),
            Codec.intRange(0, 0xFFFFFF).fieldOf("color").forGetter(AIIdentity::color),
            Codec.STRING.xmap(Appearance::valueOf, Enum::name).fieldOf("appearance")
                    .forGetter(AIIdentity::appearance),
            Codec.STRING.fieldOf("skin_name").forGetter(AIIdentity::skinName),
            Codec.STRING.fieldOf("skin_texture").forGetter(AIIdentity::skinTexture),
            Codec.BOOL.fieldOf("slim").forGetter(AIIdentity::slim),
            Codec.STRING.xmap(Personality::valueOf, Enum::name).fieldOf("personality")
                    .forGetter(AIIdentity::personality),
            // Cores without a frozen skin image omit this field.
            Codec.STRING.optionalFieldOf("skin_image", "")
                    .forGetter(AIIdentity::skinImage)
    ).apply(i, (id, name, roles, legacyKind, color, appearance, skinName, texture, slim, persona, skinImage) ->
            new AIIdentity(id, name,
                    roles.map(HashSet::new).orElseGet(() -> new HashSet<>(selection(legacyKind
                            .orElseThrow(() -> new IllegalArgumentException("Missing AI functions"))))),
                    color, appearance, skinName, texture, slim, persona, skinImage)));

    /** Constructor without a frozen skin image. */
    public AIIdentity(UUID id, String name, Set<Kind> roles, int color,
                       Appearance appearance, String skinName, String texture,
                       boolean slim, Personality personality) {
        // Passes "" as skinImage, the same value the codec uses when skin_image is absent.
        this(id, name, roles, color, appearance, skinName, texture, slim, personality, "");
    }

    /**
     * roles is replaced by the unmodifiable EnumSet from checked(). The name is not stripped here;
     * validate() rejects names with surrounding whitespace instead.
     */
    public AIIdentity {
        FrozenSkin.validate(skinImage);
        if (id == null) throw new IllegalArgumentException("Missing AI ID");
        roles = checked(roles);
        validate(name, color, appearance, skinName, skinTexture, personality);
    }

    private static void validate(String name, int color, Appearance appearance,
                                 String skinName, String texture, Personality personality) {
        // Length is counted in UTF-16 units. For example, " Ada" fails the strip comparison and
        // "__" fails the letter-or-digit check. Control characters and code point 0xA7 are
        // rejected anywhere in the name.
        if (name == null || !name.equals(name.strip()) || name.length() < 1 || name.length() > 32
                || name.codePoints().anyMatch(c -> Character.isISOControl(c) || c == 0xA7)
                || name.codePoints().noneMatch(Character::isLetterOrDigit)) {
            throw new IllegalArgumentException("Use an AI name of 1-32 characters");
        }
        if (appearance == null || personality == null || color < 0 || color > 0xFFFFFF) {
            throw new IllegalArgumentException("Invalid AI configuration");
        }
        // The skin name is either empty or 1-16 letters, digits or underscores.
        if (skinName == null || !(skinName.isEmpty() || skinName.matches("[A-Za-z0-9_]{1,16}"))) {
            throw new IllegalArgumentException("Invalid skin player name");
        }
        if (texture == null || texture.length() > 256 || Identifier.tryParse(texture) == null) {
            throw new IllegalArgumentException("Invalid skin texture");
        }
        // Only ABSTRACT may leave the skin name empty, since the other appearances render a player
        // skin.
        if (appearance != Appearance.ABSTRACT && skinName.isEmpty()) {
            throw new IllegalArgumentException("Choose a player name for the hologram");
        }
    }

    /** "Generalist" is shorthand for the complete four-role architecture. */
    public static Set<Kind> selection(Kind kind) {
        // GENERALIST expands to the four concrete roles; any other kind becomes a one-element set.
        return kind == Kind.GENERALIST ? Set.of(Kind.UTILITY, Kind.TECHNICIAN,
                Kind.TACTICAL, Kind.EXPLORER) : Set.of(kind);
    }

    private static Set<Kind> checked(Set<Kind> roles) {
        // A stored GENERALIST would make kind() and roleLabel() ambiguous, so it is accepted only
        // through selection().
        if (roles == null || roles.isEmpty() || roles.contains(Kind.GENERALIST)) {
            throw new IllegalArgumentException("Choose one to four AI functions");
        }
        // EnumSet.copyOf orders roles by declaration, which makes designation() and roleLabel()
        // deterministic whatever order the caller's set used.
        return Collections.unmodifiableSet(EnumSet.copyOf(roles));
    }

    private static Kind designation(Set<Kind> roles) {
        // GENERALIST can never be stored, so size 4 means every concrete role is present.
        // Otherwise the result is the earliest role in declaration order; for example, {EXPLORER,
        // TECHNICIAN} gives TECHNICIAN.
        return roles.size() == 4 ? Kind.GENERALIST : roles.iterator().next();
    }

    /** Primary designation. */
    public Kind kind() { return designation(roles); }

    public String roleLabel() {
        // For example, {TACTICAL, UTILITY} gives "Utility + Tactical", and all four roles give
        // "Generalist".
        return roles.size() == 4 ? "Generalist" : roles.stream()
                .map(k -> { String n = k.name().toLowerCase(Locale.ROOT);
                    return Character.toUpperCase(n.charAt(0)) + n.substring(1); })
                .collect(Collectors.joining(" + "));
    }

    public Draft draft() {
        // Carries every field except id, so calling create() on the result produces a new identity
        // with a fresh UUID.
        return new Draft(name, roles, color, appearance, skinName, skinTexture,
                slim, personality, skinImage);
    }

    public enum Kind { UTILITY, TECHNICIAN, TACTICAL, EXPLORER, GENERALIST }
    public enum Appearance { ABSTRACT, HEAD, BODY }

    public enum Personality {
        /**
         * Labels do not follow constant names: FACTUAL displays as "Assistant" and DIRECT as
         * "Factual". The codec persists the constant names, not the labels.
         */
        FACTUAL("Assistant", "Courteous, attentive and formal."),
        FRIENDLY("Friendly", "Warm and conversational."),
        SARCASTIC("Sarcastic", "Dry humor and pointed remarks."),
        DIRECT("Factual", "Brief, objective and direct.");

        private final String label;
        private final String description;

        Personality(String label, String description) {
            this.label = label;
            this.description = description;
        }

        public String label() { return label; }
        public String description() { return description; }
    }

    /** Validated identity settings that have not yet been given an ID. */
    public record Draft(String name, Set<Kind> roles, int color, Appearance appearance,
                         String skinName, String skinTexture, boolean slim,
                         Personality personality, String skinImage) {
        /** Constructor without a frozen skin image. */
        public Draft(String name, Set<Kind> roles, int color, Appearance appearance,
                     String skinName, String texture, boolean slim, Personality personality) {
            this(name, roles, color, appearance, skinName, texture, slim, personality, "");
        }

        public Draft {
            FrozenSkin.validate(skinImage);
            roles = checked(roles);
            validate(name, color, appearance, skinName, skinTexture, personality);
        }

        /** Single-designation convenience constructor. */
        public Draft(String name, Kind kind, int color, Appearance appearance,
                     String skinName, String skinTexture, boolean slim, Personality personality) {
            // A GENERALIST kind becomes the four roles here, so it passes checked().
            this(name, selection(kind), color, appearance, skinName, skinTexture, slim, personality, "");
        }

        public Kind kind() { return designation(roles); }

        /**
         * Each call draws a new random UUID, so two calls on the same Draft yield distinct
         * identities.
         */
        public AIIdentity create() {
            return new AIIdentity(UUID.randomUUID(), name.strip(), roles, color,
                    appearance, skinName, skinTexture, slim, personality, skinImage);
        }
    }
}

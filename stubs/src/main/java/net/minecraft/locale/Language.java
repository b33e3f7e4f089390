// Stand-in for Minecraft's Language: the loaded translations that translatable components show.
package net.minecraft.locale;

import java.util.Map;

/** The translations of the selected language (English here), by key. */
public final class Language {
    /**
     * Starts with no translations, while the game starts with its bundled English.
     */
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> translations;

    /** A language of these translations. */
    public Language(Map<String, String> translations) {
        this.translations = Map.copyOf(translations);
    }

    /** The language in use. */
    public static Language getInstance() {
        return instance;
    }

    /** Makes {@code language} the one in use, as the game does once the packs have loaded. */
    public static void inject(Language language) {
        instance = language;
    }

    /** The translation of {@code key}, or {@code fallback} when there is none. */
    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }
}

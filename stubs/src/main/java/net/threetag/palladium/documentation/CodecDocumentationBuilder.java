// Stand-in for Palladium's CodecDocumentationBuilder: only the members Fenvilia uses.
package net.threetag.palladium.documentation;

import java.util.ArrayList;
import java.util.List;

public class CodecDocumentationBuilder<T, U> {
    /** One documented setting. */
    private record Entry(String name, SettingType type, String description, boolean optional, Object fallback) {
    }

    private final List<Entry> entries = new ArrayList<>();
    private String name = "";
    private String description = "";

    public CodecDocumentationBuilder<T, U> setName(String name) {
        this.name = name;
        return this;
    }

    public CodecDocumentationBuilder<T, U> setDescription(String description) {
        this.description = description;
        return this;
    }

    /** A required setting. */
    public CodecDocumentationBuilder<T, U> add(String name, SettingType type, String description) {
        this.entries.add(new Entry(name, type, description, false, null));
        return this;
    }

    /** An optional setting without a documented default. */
    public CodecDocumentationBuilder<T, U> addOptional(String name, SettingType type, String description) {
        return this.addOptional(name, type, description, null);
    }

    /** An optional setting with its default. */
    public CodecDocumentationBuilder<T, U> addOptional(String name, SettingType type, String description, Object fallback) {
        this.entries.add(new Entry(name, type, description, true, fallback));
        return this;
    }
}

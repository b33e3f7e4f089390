// Stand-in for Palladium's MoLangQueryDocumentationBuilder: only the members Fenvilia uses.
package net.threetag.palladium.documentation;

import java.util.ArrayList;
import java.util.List;

/** Collects the documentation of one MoLang query namespace. */
public class MoLangQueryDocumentationBuilder {
    private String description;
    private final List<Query> queries = new ArrayList<>();

    /** A documented query argument. */
    public record Argument(String name, String description) {
    }

    /** A documented query. */
    public record Query(String name, String description, List<Argument> arguments) {
    }

    public static Argument argument(String name, String description) {
        return new Argument(name, description);
    }

    public MoLangQueryDocumentationBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public MoLangQueryDocumentationBuilder add(String name, String description, Argument... arguments) {
        queries.add(new Query(name, description, List.of(arguments)));
        return this;
    }
}

// Stand-in for Palladium's RegisterMoLangQueriesEvent: only the members Fenvilia uses.
package net.threetag.palladium.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.threetag.palladium.documentation.MoLangQueryDocumentationBuilder;
import net.threetag.palladium.logic.molang.EntityContext;
import team.unnamed.mocha.runtime.value.ObjectValue;

/** Posted so mods can add MoLang query namespaces, each made per entity context. */
public class RegisterMoLangQueriesEvent {
    /** One registered namespace. */
    public record Registration<T extends ObjectValue>(Class<T> type, Function<EntityContext, T> factory,
            MoLangQueryDocumentationBuilder documentation) {
    }

    private final Map<String, Registration<?>> registrations = new LinkedHashMap<>();

    public <T extends ObjectValue> void register(String namespace, Class<T> type, Function<EntityContext, T> factory,
            Consumer<MoLangQueryDocumentationBuilder> documentation) {
        MoLangQueryDocumentationBuilder builder = new MoLangQueryDocumentationBuilder();
        documentation.accept(builder);
        registrations.put(namespace, new Registration<>(type, factory, builder));
    }
}

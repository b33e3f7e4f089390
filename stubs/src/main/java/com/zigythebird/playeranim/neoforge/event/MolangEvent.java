// Stand-in for PlayerAnimationLib's MolangEvent: only the members Fenvilia uses.
package com.zigythebird.playeranim.neoforge.event;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/** Posted to add MoLang queries; each query reads its evaluation context. */
public class MolangEvent {
    private final Map<String, Predicate<Object>> boolQueries = new HashMap<>();
    private final Map<String, ToDoubleFunction<Object>> doubleQueries = new HashMap<>();

    public void setBoolQuery(String name, Predicate<Object> query) {
        boolQueries.put(name, query);
    }

    public void setDoubleQuery(String name, ToDoubleFunction<Object> query) {
        doubleQueries.put(name, query);
    }

    /** Evaluates a query for the context: 1 or 0 for a boolean query, 0 for an unknown name. */
    public double evaluate(String name, Object context) {
        if (boolQueries.containsKey(name)) return boolQueries.get(name).test(context) ? 1 : 0;
        ToDoubleFunction<Object> query = doubleQueries.get(name);
        return query == null ? 0 : query.applyAsDouble(context);
    }
}

// Stand-in for Mocha's Function: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.value;

/** A MoLang function implemented in Java. */
@FunctionalInterface
public interface Function<T> extends Value {
    /** Runs the function for {@code context} with the call's arguments. */
    Value evaluate(T context, Arguments arguments);

    /** The arguments of one call, read in order. */
    interface Arguments {
        /** The next argument, or one that evaluates to nil when none are left. */
        Argument next();
    }

    /** One argument of a call. */
    interface Argument {
        Value eval();
    }
}

// Stand-in for Mocha's Value: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.value;

/** A MoLang value: a number, nil, a function or an object. */
public interface Value {
    /** The value as a number; values that are not numbers read as 0. */
    default float getAsNumber() {
        return 0F;
    }

    static Value of(double number) {
        return new NumberValue(number);
    }

    /** Booleans are the numbers 1 and 0 in MoLang. */
    static Value of(boolean value) {
        return new NumberValue(value ? 1 : 0);
    }

    static Value nil() {
        return Nil.NIL;
    }

    /** A number value. */
    record NumberValue(double value) implements Value {
        @Override
        public float getAsNumber() {
            return (float) value;
        }
    }

    /** The empty value. */
    enum Nil implements Value {
        NIL
    }
}

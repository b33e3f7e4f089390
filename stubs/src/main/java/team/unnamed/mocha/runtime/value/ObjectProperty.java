// Stand-in for Mocha's ObjectProperty: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.value;

/** A property of a MoLang object; a constant one may be read once and folded. */
public interface ObjectProperty {
    Value value();

    default boolean constant() {
        return true;
    }
}

// Stand-in for Mocha's ObjectValue: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.value;

/** A MoLang object whose members are looked up by name. */
public interface ObjectValue extends Value {
    Value get(String name);

    ObjectProperty getProperty(String name);
}

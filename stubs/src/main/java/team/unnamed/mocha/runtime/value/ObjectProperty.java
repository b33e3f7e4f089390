// Stand-in for Mocha's ObjectProperty: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.value;

public class ObjectProperty {
}

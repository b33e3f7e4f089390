// Stand-in for Mocha's ObjectValue: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.value;

public interface ObjectValue {
}

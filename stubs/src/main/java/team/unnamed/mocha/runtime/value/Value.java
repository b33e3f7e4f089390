// Stand-in for Mocha's Value: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.value;

public class Value {
}

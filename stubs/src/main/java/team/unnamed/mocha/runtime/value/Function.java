// Stand-in for Mocha's Function: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.value;

public class Function<T> {
}

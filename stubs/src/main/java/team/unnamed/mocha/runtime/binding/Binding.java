// Stand-in for Mocha's Binding: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.binding;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Binding {
}

// Stand-in for Mocha's Binding: only the members Fenvilia uses.
package team.unnamed.mocha.runtime.binding;

/** Names a Java method as a MoLang function; a pure binding may be folded to a constant. */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.METHOD)
public @interface Binding {
    String[] value();

    boolean pure() default true;
}

// Stand-in for Palladium's CodecDocumentationBuilder: only the members Fenvilia uses.
package net.threetag.palladium.documentation;

public class CodecDocumentationBuilder<T, U> {
}

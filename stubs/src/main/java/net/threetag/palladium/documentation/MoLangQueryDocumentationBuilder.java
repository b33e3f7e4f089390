// Stand-in for Palladium's MoLangQueryDocumentationBuilder: only the members Fenvilia uses.
package net.threetag.palladium.documentation;

public class MoLangQueryDocumentationBuilder {
}

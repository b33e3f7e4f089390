/*
 * Builds the ability documentation as the base serializer does, then replaces only its name with
 * the one FenviliaAbilities.documentationName derives from this serializer instance.
 */
package net.fenvilia.power;

import net.minecraft.core.HolderLookup;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilitySerializer;

/// Ability serializer that names its Palladium documentation after the
/// Fenvilia ability it serializes.
public abstract class FenviliaAbilitySerializer<T extends Ability> extends AbilitySerializer<T> {
    @Override
    public CodecDocumentationBuilder<Ability, T> getDocumentation(HolderLookup.Provider lookup) {
        CodecDocumentationBuilder<Ability, T> documentation = super.getDocumentation(lookup);
        // The name is set after the super call, so it overrides whatever name the base builder
        // assigned.
        documentation.setName(FenviliaAbilities.documentationName(this));
        return documentation;
    }
}

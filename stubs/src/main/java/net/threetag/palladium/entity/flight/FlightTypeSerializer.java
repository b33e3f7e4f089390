// Stand-in for Palladium's FlightTypeSerializer: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;

/** Reads and documents one kind of flight type. */
public abstract class FlightTypeSerializer<T extends FlightType> {
    public abstract MapCodec<T> codec();

    /** Describes the settings; nothing by default. */
    public void addDocumentation(CodecDocumentationBuilder<FlightType, T> builder, HolderLookup.Provider provider) {
    }
}

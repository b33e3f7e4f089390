// Stand-in for Palladium's documented serializers: the shared setting types and documentation hooks Fenvilia uses.
package net.threetag.palladium.documentation;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;

/** A serializer whose codec is described by a {@link CodecDocumentationBuilder}. */
public interface Documented<B, S extends B> {
    SettingType TYPE_ANY = SettingType.simple("Any");
    SettingType TYPE_STRING = SettingType.simple("String");
    SettingType TYPE_BOOLEAN = SettingType.simple("Boolean");
    SettingType TYPE_INT = SettingType.simple("Integer");
    SettingType TYPE_FLOAT = SettingType.simple("Float");
    SettingType TYPE_DOUBLE = SettingType.simple("Double");
    SettingType TYPE_IDENTIFIER = SettingType.simple("Identifier");
    SettingType TYPE_TIME = SettingType.simple("Time");
    SettingType TYPE_FLOAT_VALUE = SettingType.simple("Float value");
    SettingType TYPE_ACTION_LIST = SettingType.list(SettingType.simple("Action"));

    /** The codec of the documented type. */
    MapCodec<S> codec();

    /** Adds the settings and description of the documented type. */
    default void addDocumentation(CodecDocumentationBuilder<B, S> builder, HolderLookup.Provider provider) {
    }

    /** A fresh builder filled by {@link #addDocumentation}. */
    default CodecDocumentationBuilder<B, S> getDocumentation(HolderLookup.Provider provider) {
        CodecDocumentationBuilder<B, S> builder = new CodecDocumentationBuilder<>();
        this.addDocumentation(builder, provider);
        return builder;
    }
}

// Stand-in for Palladium's KeyBindType: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.keybind;

import com.mojang.serialization.Codec;
import net.threetag.palladium.registry.PalladiumRegistries;
import net.threetag.palladium.registry.SerializerDispatch;

/** Which key (or mouse input) drives a key-bind enabling handler. */
public abstract class KeyBindType {

    /** One key-bind type by its "type". */
    public static final Codec<KeyBindType> CODEC = SerializerDispatch.codec(PalladiumRegistries.KEY_BIND_TYPE_SERIALIZER,
            KeyBindType::getSerializer, KeyBindTypeSerializer::codec);

    public abstract KeyBindTypeSerializer<?> getSerializer();
}

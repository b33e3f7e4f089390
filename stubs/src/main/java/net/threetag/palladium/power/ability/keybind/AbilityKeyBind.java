// Stand-in for Palladium's AbilityKeyBind: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.keybind;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.registry.PalladiumRegistries;

/** The ability's own slot key in the ability bar ("palladium:ability_key"). */
public class AbilityKeyBind extends KeyBindType {
    public static final AbilityKeyBind INSTANCE = new AbilityKeyBind();

    private AbilityKeyBind() {
    }

    @Override
    public KeyBindTypeSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    /** Reads "palladium:ability_key" with no settings. */
    public static final class Serializer extends KeyBindTypeSerializer<AbilityKeyBind> {
        static final Serializer INSTANCE = new Serializer();

        static {
            PalladiumRegistries.KEY_BIND_TYPE_SERIALIZER.register(Identifier.fromNamespaceAndPath("palladium", "ability_key"), INSTANCE);
        }

        private Serializer() {
        }

        @Override
        public MapCodec<AbilityKeyBind> codec() {
            return MapCodec.unit(AbilityKeyBind.INSTANCE);
        }
    }
}

// Stand-in for Palladium's PalladiumDataComponents: only the members Fenvilia uses.
package net.threetag.palladium.component;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.power.ability.BlastAbility;

/**
 * Supplies fixed data component types: each Abilities type is built once at class load, made
 * persistent only when given a codec, and registered as palladium:<name>, while the Items powers
 * type is built but never registered.
 */
public class PalladiumDataComponents {
    public static class Abilities {
        public static final Supplier<DataComponentType<Integer>> ACTIVATION_TIME = type("activation_time", Codec.INT);
        public static final Supplier<DataComponentType<Integer>> ACTIVATION_TIME_MAX = type("activation_time_max", Codec.INT);
        public static final Supplier<DataComponentType<BlastAbility.ActiveBlast>> BLAST = type("blast", null);
        public static final Supplier<DataComponentType<Boolean>> BOUGHT = type("bought", Codec.BOOL);
        public static final Supplier<DataComponentType<Boolean>> KEY_PRESSED = type("key_pressed", Codec.BOOL);
        public static final Supplier<DataComponentType<String>> MODE_SWITCH_ACTIVE_KEY = type("mode_switch_active_key", Codec.STRING);
        public static final Supplier<DataComponentType<Integer>> MULTI_JUMPS_REMAINING = type("multi_jumps_remaining", Codec.INT);
        public static final Supplier<DataComponentType<Component>> NAME_CHANGE_CACHED = type("name_change_cached", null);

        // One fixed component type per constant, registered as palladium:<name>; a null codec means it is not saved.
        private static <T> Supplier<DataComponentType<T>> type(String name, Codec<T> codec) {
            DataComponentType.Builder<T> builder = DataComponentType.builder();
            if (codec != null) builder.persistent(codec);
            DataComponentType<T> type = builder.build();
            net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE)
                    .register(net.minecraft.resources.Identifier.fromNamespaceAndPath("palladium", name), type);
            return () -> type;
        }

    }
    public static class Items {
        private static final DataComponentType<ItemPowers> POWERS_TYPE = DataComponentType.<ItemPowers>builder().build();

        /** The powers an item grants when worn. */
        public static final Supplier<DataComponentType<ItemPowers>> POWERS = () -> POWERS_TYPE;
    }
}

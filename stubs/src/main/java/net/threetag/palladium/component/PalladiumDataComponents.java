// Stand-in for Palladium's PalladiumDataComponents: only the members Fenvilia uses.
package net.threetag.palladium.component;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.power.ability.BlastAbility;

public class PalladiumDataComponents {
    public static class Abilities {
        public static final Supplier<DataComponentType<Integer>> ACTIVATION_TIME = type(Codec.INT);
        public static final Supplier<DataComponentType<Integer>> ACTIVATION_TIME_MAX = type(Codec.INT);
        public static final Supplier<DataComponentType<BlastAbility.ActiveBlast>> BLAST = type(null);
        public static final Supplier<DataComponentType<Boolean>> BOUGHT = type(Codec.BOOL);
        public static final Supplier<DataComponentType<Boolean>> KEY_PRESSED = type(Codec.BOOL);
        public static final Supplier<DataComponentType<String>> MODE_SWITCH_ACTIVE_KEY = type(Codec.STRING);
        public static final Supplier<DataComponentType<Integer>> MULTI_JUMPS_REMAINING = type(Codec.INT);
        public static final Supplier<DataComponentType<Component>> NAME_CHANGE_CACHED = type(null);

        // One fixed component type per constant; a null codec means it is not saved.
        private static <T> Supplier<DataComponentType<T>> type(Codec<T> codec) {
            DataComponentType.Builder<T> builder = DataComponentType.builder();
            if (codec != null) builder.persistent(codec);
            DataComponentType<T> type = builder.build();
            return () -> type;
        }

    }
    public static class Items {
        private static final DataComponentType<ItemPowers> POWERS_TYPE = DataComponentType.<ItemPowers>builder().build();

        /** The powers an item grants when worn. */
        public static final Supplier<DataComponentType<ItemPowers>> POWERS = () -> POWERS_TYPE;
    }
}

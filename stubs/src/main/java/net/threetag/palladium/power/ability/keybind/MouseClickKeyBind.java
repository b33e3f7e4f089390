// Stand-in for Palladium's MouseClickKeyBind: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.keybind;

public class MouseClickKeyBind extends KeyBindType {
    private final ClickType clickType;
    private final boolean held;

    /** A mouse button input; held keeps the input down while the button is. */
    public MouseClickKeyBind(ClickType clickType, boolean held) {
        this.clickType = clickType;
        this.held = held;
    }

    @Override
    public KeyBindTypeSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    /** Reads "palladium:mouse_click" with its button and held flag. */
    public static final class Serializer extends KeyBindTypeSerializer<MouseClickKeyBind> {
        static final Serializer INSTANCE = new Serializer();

        static {
            net.threetag.palladium.registry.PalladiumRegistries.KEY_BIND_TYPE_SERIALIZER.register(
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("palladium", "mouse_click"), INSTANCE);
        }

        private Serializer() {
        }

        @Override
        public com.mojang.serialization.MapCodec<MouseClickKeyBind> codec() {
            return com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
                    com.mojang.serialization.Codec.stringResolver((ClickType type) -> type.name().toLowerCase(java.util.Locale.ROOT),
                            name -> java.util.Arrays.stream(ClickType.values()).filter(type -> type.name().equalsIgnoreCase(name)).findFirst().orElse(null)).fieldOf("click_type").forGetter(k -> k.clickType),
                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("held", false).forGetter(k -> k.held)
            ).apply(i, MouseClickKeyBind::new));
        }
    }

    /** Which mouse button. */
    public enum ClickType {
        LEFT_CLICK, RIGHT_CLICK
    }
}

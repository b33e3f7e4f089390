// Stand-in for Minecraft's DataComponentType: only the members Fenvilia uses.
package net.minecraft.core.component;

/** A kind of item data component, with how it is saved and sent. */
public class DataComponentType<T> {
    private final com.mojang.serialization.Codec<T> codec;
    private final net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec;

    private DataComponentType(com.mojang.serialization.Codec<T> codec,
                              net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    /** The save codec, or null for a component that is not saved. */
    public com.mojang.serialization.Codec<T> codec() {
        return codec;
    }

    /** How the component is sent to clients, or null when it is not. */
    public net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** Builds a component type. */
    public static class Builder<T> {
        private com.mojang.serialization.Codec<T> codec;
        private net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(com.mojang.serialization.Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * This stub leaves a missing stream codec null. Minecraft derives one from the save codec
         * and throws when neither codec is set.
         */
        public DataComponentType<T> build() {
            return new DataComponentType<>(codec, streamCodec);
        }
    }
}

// Stand-in for Minecraft's EntityDataSerializer: only the members Fenvilia uses.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** How values of this kind are sent. */
    default net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codec() {
        return EntityDataSerializers.codecOf(this);
    }
}

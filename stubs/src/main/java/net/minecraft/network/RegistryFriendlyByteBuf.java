// Stand-in for Minecraft's RegistryFriendlyByteBuf: only the members Fenvilia uses.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends net.minecraft.network.FriendlyByteBuf {
    private final net.minecraft.core.RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(io.netty.buffer.ByteBuf source, net.minecraft.core.RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    /** The registries that registry entries in this buffer are looked up in. */
    public net.minecraft.core.RegistryAccess registryAccess() {
        return registryAccess;
    }
}

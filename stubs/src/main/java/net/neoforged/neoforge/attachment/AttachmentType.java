// Stand-in for NeoForge's AttachmentType: only the members Fenvilia uses.
package net.neoforged.neoforge.attachment;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

/** A kind of data attached to entities, levels and other holders, with its default and how it is saved. */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final MapCodec<T> codec;
    private final boolean copyOnDeath;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
    private final BiPredicate<IAttachmentHolder, ServerPlayer> sendTo;

    private AttachmentType(Builder<T> builder) {
        defaultValue = builder.defaultValue;
        codec = builder.codec;
        copyOnDeath = builder.copyOnDeath;
        syncCodec = builder.syncCodec;
        sendTo = builder.sendTo;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A fresh default value for {@code holder}. */
    public T createDefault(IAttachmentHolder holder) {
        return defaultValue.get();
    }

    /** The save codec, or null when the data is not saved. */
    public MapCodec<T> codec() {
        return codec;
    }

    /** Whether a player's data is kept when it respawns after death. */
    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    /** How the value is sent to clients, or null when it is not synced. */
    public StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec() {
        return syncCodec;
    }

    /** Whether the holder's value is sent to that player's client (the type must be synced). */
    public boolean sendsTo(IAttachmentHolder holder, ServerPlayer player) {
        return syncCodec != null && sendTo.test(holder, player);
    }

    /** Builds an attachment type. */
    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private MapCodec<T> codec;
        private boolean copyOnDeath;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
        private BiPredicate<IAttachmentHolder, ServerPlayer> sendTo;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        /** Sends the value to every client that sees its holder, written with the stream codec. */
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            return sync((holder, player) -> true, streamCodec);
        }

        /** Sends the value to the clients {@code sendTo} accepts, written with the stream codec. */
        public Builder<T> sync(BiPredicate<IAttachmentHolder, ServerPlayer> sendTo, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.sendTo = sendTo;
            this.syncCodec = streamCodec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}

// Stand-in for Minecraft's EntityDataSerializers: only the members Fenvilia uses.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<net.minecraft.world.item.ItemStack> ITEM_STACK = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<net.minecraft.world.item.component.ResolvableProfile> RESOLVABLE_PROFILE = new EntityDataSerializer<>() {};

    /** Every serializer in id order, with the stream codec of its values. */
    private static final java.util.List<EntityDataSerializer<?>> SERIALIZERS = java.util.List.of(BOOLEAN, INT, LONG, FLOAT, ITEM_STACK, RESOLVABLE_PROFILE);
    /**
     * Minecraft's serializers each carry their codec; this stub finds it in this map.
     */
    private static final java.util.Map<EntityDataSerializer<?>, net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, ?>> CODECS = java.util.Map.of(
            BOOLEAN, net.minecraft.network.codec.ByteBufCodecs.BOOL,
            INT, net.minecraft.network.codec.ByteBufCodecs.VAR_INT,
            LONG, net.minecraft.network.codec.ByteBufCodecs.VAR_LONG,
            FLOAT, net.minecraft.network.codec.ByteBufCodecs.FLOAT,
            ITEM_STACK, net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC,
            RESOLVABLE_PROFILE, net.minecraft.network.codec.ByteBufCodecs.fromCodec(net.minecraft.world.item.component.ResolvableProfile.CODEC));

    /** The network id of a serializer, or -1 when unknown. */
    public static int getSerializedId(EntityDataSerializer<?> serializer) {
        // Ids are positions in this stub's list (BOOLEAN 0, INT 1); Minecraft registers more
        // serializers, starting with BYTE, so its ids differ.
        return SERIALIZERS.indexOf(serializer);
    }

    /** The serializer with that network id, or null. */
    public static EntityDataSerializer<?> getSerializer(int id) {
        return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null;
    }

    @SuppressWarnings("unchecked")
    static <T> net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codecOf(EntityDataSerializer<T> serializer) {
        return (net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T>) CODECS.get(serializer);
    }
}

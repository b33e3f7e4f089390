// Stand-in for NeoForge's AttachmentHolder: only the members Fenvilia uses.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;

/** Keeps the attachments of one holder in a map keyed by attachment type. */
public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    /** The types of the attachments this holder has now. */
    public java.util.List<AttachmentType<?>> attachmentTypes() {
        return java.util.List.copyOf(attachments.keySet());
    }

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault(this));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, data);
    }

    /**
     * NeoForge's part of a player's respawn: copies to {@code to} each saved attachment of this
     * holder (after a death, only those whose type copies on death), through its save codec.
     */
    public void copyAttachmentsTo(AttachmentHolder to, boolean death, net.minecraft.core.RegistryAccess registries) {
        var ops = registries.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
        attachments.forEach((type, value) -> {
            if (type.codec() != null && (!death || type.copyOnDeath())) to.attachments.put(type, copy(type, value, ops));
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(AttachmentType<T> type, Object value, com.mojang.serialization.DynamicOps<net.minecraft.nbt.Tag> ops) {
        var codec = type.codec().codec();
        return codec.parse(ops, codec.encodeStart(ops, (T) value).getOrThrow()).getOrThrow();
    }

    /** Writes each saved attachment's value under {@code neoforge:attachments}, by its type's id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void serializeAttachments(net.minecraft.world.level.storage.ValueOutput output) {
        java.util.TreeMap<String, net.minecraft.nbt.Tag> saved = new java.util.TreeMap<>();
        attachments.forEach((type, value) -> {
            var id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (type.codec() != null && id != null) ((AttachmentType) type).codec().codec().encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, value)
                    .result().ifPresent(tag -> saved.put(id.toString(), (net.minecraft.nbt.Tag) tag));
        });
        if (saved.isEmpty()) return;
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        saved.forEach(tag::put);
        output.store("neoforge:attachments", net.minecraft.nbt.CompoundTag.CODEC, tag);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }
}

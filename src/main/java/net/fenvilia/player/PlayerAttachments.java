/*
 * Resolves attachment types by string id from the NeoForge attachment registry and wraps reading,
 * writing and write-if-absent on any attachment holder. Every call resolves the id afresh, and the
 * value type is fixed only by an unchecked cast, so the caller's type has to match the registered
 * one.
 */
package net.fenvilia.player;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class PlayerAttachments {
    private PlayerAttachments() {}

    @SuppressWarnings("unchecked")
    public static <T> AttachmentType<T> type(String id) {
        // An unregistered id fails at once with IllegalStateException naming the id, instead of a
        // null type reaching the holder.
        AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(Identifier.parse(id));
        if (type == null) throw new IllegalStateException("Missing Fenvilia attachment " + id);
        return (AttachmentType<T>) type;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(IAttachmentHolder holder, String id) { return (T) holder.getData(type(id)); }

    @SuppressWarnings("unchecked")
    public static <T> void set(IAttachmentHolder holder, String id, T value) { holder.setData((AttachmentType<T>) type(id), value); }

    @SuppressWarnings("unchecked")
    public static <T> void initialize(IAttachmentHolder holder, String id, T value) {
        AttachmentType<T> type = (AttachmentType<T>) type(id);
        // Existing data is kept untouched, and initialization routines rely on this to be rerun on
        // later logins without resetting values.
        if (!holder.hasData(type)) holder.setData(type, value);
    }
}

// Stand-in for NeoForge's IAttachmentHolder: only the members Fenvilia uses.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/**
 * Something that holds attachment data ({@link AttachmentHolder} keeps it). A value is created
 * from the type's default on first read, as NeoForge does.
 */
public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    <T> T getData(AttachmentType<T> type);

    /** Sets the value and returns the previous one, or null. */
    <T> T setData(AttachmentType<T> type, T data);

    /** Removes the value and returns it, or null. */
    <T> T removeData(AttachmentType<T> type);

    /** Sends the attachment's value to the clients that track this holder; the host sends every synced value that changed at the end of each tick, so nothing more is needed here. */
    default <T> void syncData(Supplier<AttachmentType<T>> type) {
    }

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }
}

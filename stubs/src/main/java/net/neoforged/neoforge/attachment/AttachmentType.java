// Stand-in for NeoForge's AttachmentType: only the members Fenvilia uses.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}

// Stand-in for NeoForge's IAttachmentHolder: only the members Fenvilia uses.
package net.neoforged.neoforge.attachment;

public interface IAttachmentHolder {
}

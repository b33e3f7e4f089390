// Stand-in for NeoForge's AttachmentHolder: only the members Fenvilia uses.
package net.neoforged.neoforge.attachment;

public class AttachmentHolder {
}

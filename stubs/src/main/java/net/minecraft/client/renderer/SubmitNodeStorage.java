// Stand-in for Minecraft's SubmitNodeStorage: only the members Fenvilia uses.
package net.minecraft.client.renderer;

/** The collector the feature dispatcher draws from. */
public class SubmitNodeStorage extends SubmitNodeCollector {
}

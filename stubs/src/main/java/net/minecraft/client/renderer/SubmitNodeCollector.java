// Stand-in for Minecraft's SubmitNodeCollector: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
}

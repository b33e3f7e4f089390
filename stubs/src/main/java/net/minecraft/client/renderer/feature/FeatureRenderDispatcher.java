// Stand-in for Minecraft's FeatureRenderDispatcher: only the members Fenvilia uses.
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
}

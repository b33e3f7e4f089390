// Stand-in for Minecraft's FeatureRenderDispatcher: only the members Fenvilia uses.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

/** Draws everything submitted to its storage; the stand-in draws nothing. */
public class FeatureRenderDispatcher {
    private final SubmitNodeStorage storage = new SubmitNodeStorage();

    public SubmitNodeStorage getSubmitNodeStorage() {
        return storage;
    }

    public void renderAllFeatures() {
    }
}

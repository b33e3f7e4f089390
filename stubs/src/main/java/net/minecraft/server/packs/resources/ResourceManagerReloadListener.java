// Stand-in for Minecraft's ResourceManagerReloadListener: only the members Fenvilia uses.
package net.minecraft.server.packs.resources;

/** A reload listener that reloads in one step from the resource manager. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resources);

    @Override
    default void reload(ResourceManager resources) {
        // Runs at once on the calling thread, unlike the game, which runs it on its main executor
        // after the preparation barrier.
        onResourceManagerReload(resources);
    }
}

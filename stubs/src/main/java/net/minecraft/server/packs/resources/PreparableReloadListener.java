// Stand-in for Minecraft's PreparableReloadListener: only the members Fenvilia uses.
package net.minecraft.server.packs.resources;

/** Reloads state from the packs when they (re)load. */
public interface PreparableReloadListener {
    void reload(ResourceManager resources);
}

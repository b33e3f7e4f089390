// Stand-in for Palladium's RegisterAddonPackLoadersEvent: only the members Fenvilia uses.
package net.threetag.palladium.event;

public class RegisterAddonPackLoadersEvent {
    private final java.util.List<net.threetag.palladium.addonpack.AddonPackLoader<?>> loaders = new java.util.ArrayList<>();

    /** Adds a loader that reads addon-pack files. */
    public void register(net.threetag.palladium.addonpack.AddonPackLoader<?> loader) {
        loaders.add(loader);
    }

    /** The loaders added so far. */
    public java.util.List<net.threetag.palladium.addonpack.AddonPackLoader<?>> getLoaders() {
        return java.util.List.copyOf(loaders);
    }
}

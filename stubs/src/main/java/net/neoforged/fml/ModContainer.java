// Stand-in for NeoForge's ModContainer: only the members Fenvilia uses.
package net.neoforged.fml;

/** The loader's record of one loaded mod. */
public class ModContainer {
    private final java.util.Map<net.neoforged.fml.config.ModConfig.Type, java.util.List<net.neoforged.neoforge.common.ModConfigSpec>> configs =
            new java.util.EnumMap<>(net.neoforged.fml.config.ModConfig.Type.class);

    /** Registers a config spec of the mod for its file type. */
    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.neoforge.common.ModConfigSpec spec) {
        // Only stores the spec; NeoForge also creates and loads its config file.
        configs.computeIfAbsent(type, t -> new java.util.ArrayList<>()).add(spec);
    }

    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }
}

// Part of the stand-in host: the loader's log of the mod's mixins applied at start.
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Loads the classes that each mixin config targets, so that its mixins apply at start, and logs how
 * many of the config's mixins for this side applied, and each one that failed with its error.
 */
final class MixinReport {
    private static final Logger LOG = LoggerFactory.getLogger("mixin");

    private MixinReport() {
    }

    static void log(ClassLoader loader, List<Config> configs, boolean client) throws IOException {
        for (Config config : configs) {
            IMixinConfig mixins = config.getConfig();
            for (String target : mixins.getTargets()) {
                try {
                    Class.forName(target, false, loader);
                } catch (Throwable e) {
                    Throwable cause = e;
                    while (cause.getCause() != null) cause = cause.getCause();
                    LOG.error("{}: {} failed to load: {}", config.getName(), target, cause.toString());
                }
            }
            List<String> declared = declared(loader, config.getName(), client);
            // Mixin records each mixin that applied on the mixin's own class info.
            List<String> failed = declared.stream().filter(mixin -> ClassInfo.forName(mixin).getAppliedMixins().isEmpty()).toList();
            LOG.info("{}: applied {} of {} mixins", config.getName(), declared.size() - failed.size(), declared.size());
            for (String mixin : failed) LOG.error("{}: {} did not apply", config.getName(), mixin);
        }
    }

    /** The mixins the config lists for this side: the common ones and the client's or the server's. */
    private static List<String> declared(ClassLoader loader, String name, boolean client) throws IOException {
        JsonObject json;
        try (InputStream in = loader.getResourceAsStream(name)) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> out = new ArrayList<>();
        for (String list : List.of("mixins", client ? "client" : "server")) {
            if (!json.has(list)) continue;
            for (JsonElement mixin : json.getAsJsonArray(list)) out.add(json.get("package").getAsString() + "." + mixin.getAsString());
        }
        return out;
    }
}

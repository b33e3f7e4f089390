// Part of the stand-in host: starts the game as NeoForge would, with the mod's mixins applied by the real Mixin library.
package launcher;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The launcher: {@code --server} starts a dedicated server, anything else single-player (client
 * and integrated server in one process); {@code --op} makes the player an operator.
 */
public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Throwable {
        boolean client = !Arrays.asList(args).contains("--server");
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        TransformingLoader loader = new TransformingLoader(urls.toArray(URL[]::new), Launch.class.getClassLoader());
        HostMixinService.loader = loader;

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Map<String, List<Map<String, String>>> toml;
        // getResourceAsStream returns only the first META-INF/neoforge.mods.toml on the class
        // path, so mixins and enum extensions come from that one mod alone. NeoForge reads the
        // mods.toml of every mod file.
        try (InputStream in = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
            toml = ModsToml.read(in);
        }
        for (Map<String, String> mixin : toml.getOrDefault("mixins", List.of())) {
            Mixins.addConfiguration(mixin.get("config"));
        }
        List<org.spongepowered.asm.mixin.transformer.Config> configs = List.copyOf(Mixins.getConfigs());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.factory.createTransformer();
        MixinExtrasBootstrap.init();
        List<String> extensions = toml.getOrDefault("mods", List.of()).stream()
                .map(mod -> mod.get("enumExtensions")).filter(java.util.Objects::nonNull).toList();
        EnumExtender enums = new EnumExtender(loader, extensions);
        loader.setTransformer((name, bytes) -> transformer.transformClassBytes((String) name, (String) name,
                enums.transform((String) name, (byte[]) bytes)));

        Thread.currentThread().setContextClassLoader(loader);
        Class<?> host = Class.forName("launcher.game.GameHost", true, loader);
        MixinReport.log(loader, configs, client);
        try {
            host.getMethod("run", boolean.class, Map.class, String[].class).invoke(null, client, toml, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}

package launcher;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Test fixture: the launcher's game class loader, set up as {@link Launch} sets it up (client side,
 * the mod's mixins applied by the real Mixin library, its enum extensions added), once per JVM.
 * A scenario class loaded through it runs against the game with the mixins in place.
 */
public final class MixinGame {
    private static TransformingLoader loader;

    private MixinGame() {
    }

    /** The game's class loader. */
    public static synchronized ClassLoader loader() throws Exception {
        // Built once per JVM; synchronized so concurrent callers share one loader.
        if (loader != null) return loader;
        List<URL> urls = new ArrayList<>();
        // Every class path entry, so game classes load through this loader with the mixins
        // applied.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        TransformingLoader game = new TransformingLoader(urls.toArray(URL[]::new), MixinGame.class.getClassLoader());
        // Assigned before MixinBootstrap.init() and the transformer creation that follow.
        HostMixinService.loader = game;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfiguration("fenvilia.mixins.json");
        // gotoPhase is not public; the phases are entered in order, INIT then DEFAULT, before the
        // transformer is created.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.factory.createTransformer();
        MixinExtrasBootstrap.init();
        EnumExtender enums = new EnumExtender(game, List.of("META-INF/enumextensions.json"));
        // Enum extensions are added to the bytes first, then the mixins are applied to the result.
        game.setTransformer((name, bytes) -> transformer.transformClassBytes((String) name, (String) name,
                enums.transform((String) name, (byte[]) bytes)));
        loader = game;
        return game;
    }

    /** Runs the public static no-argument method of the class, loaded by the game's class loader. */
    public static void run(String className, String method) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The scenario runs with the game loader as context loader, restored in the finally block.
        thread.setContextClassLoader(loader());
        try {
            Method scenario = Class.forName(className, true, loader()).getMethod(method);
            scenario.setAccessible(true);
            scenario.invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapped so the test fails with the scenario's own exception.
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}

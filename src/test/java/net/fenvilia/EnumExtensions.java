package net.fenvilia;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.List;

import launcher.EnumExtender;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Test support: NeoForge's enum extension for the test class path, by the launcher's own code. Before
 * any test runs, the game rule type is defined with the constants the mod's enum extension file adds
 * (Fenvilia's float rules), as the loader defines it in a run.
 */
public final class EnumExtensions implements LauncherSessionListener {
    private static final String EXTENSIONS = "META-INF/enumextensions.json";
    private static final String EXTENDED = "net.minecraft.world.level.gamerules.GameRuleType";

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        ClassLoader loader = EnumExtensions.class.getClassLoader();
        // The bytes are read as a resource, so GameRuleType is not loaded before the extended
        // version is defined; a loader that had already defined it would refuse a second
        // definition.
        try (InputStream in = loader.getResourceAsStream(EXTENDED.replace('.', '/') + ".class")) {
            byte[] bytes = new EnumExtender(loader, List.of(EXTENSIONS)).transform(EXTENDED, in.readAllBytes());
            // Loaded without being initialised, a class in the same package gives a private lookup
            // whose defineClass puts the bytes in that package and loader.
            Class<?> sibling = Class.forName("net.minecraft.world.level.gamerules.GameRuleCategory", false, loader);
            MethodHandles.privateLookupIn(sibling, MethodHandles.lookup()).defineClass(bytes);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot extend " + EXTENDED, e);
        }
    }
}

// Stand-in for NeoForge's RegisterPictureInPictureRenderersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** Collects the renderer factory of each picture-in-picture state class. */
public class RegisterPictureInPictureRenderersEvent {
    private final Map<Class<?>, Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<?>>> factories = new HashMap<>();

    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass,
            Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<T>> factory) {
        factories.put(stateClass, factory);
    }
}

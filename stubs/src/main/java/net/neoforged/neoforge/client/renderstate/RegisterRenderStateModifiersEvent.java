// Stand-in for NeoForge's RegisterRenderStateModifiersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import com.google.common.reflect.TypeToken;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Collects functions that add to render states after a renderer of a given type fills them. */
public class RegisterRenderStateModifiersEvent {
    private record Modifier(TypeToken<?> rendererType, BiConsumer<?, ?> modifier) {}

    private final List<Modifier> modifiers = new ArrayList<>();

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            TypeToken<? extends EntityRenderer<? extends E, ? extends S>> rendererType, BiConsumer<E, S> modifier) {
        modifiers.add(new Modifier(rendererType, modifier));
    }

    /** Runs, in order, the modifiers registered for the renderer's type on the state it filled from the entity. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void apply(EntityRenderer<?, ?> renderer, Entity entity, EntityRenderState state) {
        for (Modifier modifier : modifiers) {
            if (modifier.rendererType().getRawType().isInstance(renderer)) ((BiConsumer) modifier.modifier()).accept(entity, state);
        }
    }
}

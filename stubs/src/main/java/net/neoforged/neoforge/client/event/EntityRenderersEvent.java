// Stand-in for NeoForge's EntityRenderersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;

public class EntityRenderersEvent {
    /** Posted when model layers are (re)registered, before renderers are built. */
    public static class RegisterLayerDefinitions {
    }

    /** Collects the renderer provider of each entity type. */
    public static class RegisterRenderers {
        private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            // Only stored in this event's map for providers() to read, unlike NeoForge, which
            // passes the provider straight on to EntityRenderers.register.
            providers.put(type, provider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> providers() {
            return Map.copyOf(providers);
        }
    }

    /** Posted after renderers are built, so layers can be added to them. */
    public static class AddLayers {
        private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
        private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers;
        private final EntityRendererProvider.Context context;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers,
                         Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers,
                         EntityRendererProvider.Context context) {
            this.renderers = renderers;
            this.playerRenderers = playerRenderers;
            this.context = context;
        }

        public Set<EntityType<?>> getEntityTypes() {
            return renderers.keySet();
        }

        public EntityRenderer<?, ?> getRenderer(EntityType<?> type) {
            return renderers.get(type);
        }

        public Set<PlayerModelType> getSkins() {
            return playerRenderers.keySet();
        }

        public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(PlayerModelType skin) {
            return playerRenderers.get(skin);
        }

        public EntityRendererProvider.Context getContext() {
            return context;
        }
    }
}

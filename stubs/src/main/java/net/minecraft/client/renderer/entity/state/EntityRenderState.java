// Stand-in for Minecraft's EntityRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextKey;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float partialTick;
    public double distanceToCameraSq;
    public int lightCoords;
    public int outlineColor;
    public boolean isInvisible;
    public boolean displayFireAnimation;
    public float shadowRadius;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    public List<LeashState> leashStates;
    public Component nameTag;
    public Component scoreText;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderDataOrDefault(ContextKey<T> key, T fallback) {
        return renderData.containsKey(key) ? (T) renderData.get(key) : fallback;
    }

    public <T> void setRenderData(ContextKey<T> key, T value) {
        renderData.put(key, value);
    }

    /** One patch of the entity's shadow. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float radius, float alpha) {
    }

    /** One leash drawn from the entity. */
    public static class LeashState {
    }

}

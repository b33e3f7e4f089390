// Stand-in for Palladium's ModelAnimationDefinition: only the members Fenvilia uses.
package net.threetag.palladium.client.animation;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.molang.EntityContext;

/**
 * Per-part pose values (x, y, z, x_rot, ..., z_scale) applied on top of a model, and the MoLang
 * context its expressions read while it animates. The stand-in keeps constant values.
 */
public class ModelAnimationDefinition implements EntityContext {
    /** Parts to values: "part" to ("x_rot" to 0.5). */
    public static final Codec<ModelAnimationDefinition> CODEC = Codec.unboundedMap(Codec.STRING,
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT)).xmap(ModelAnimationDefinition::new, d -> d.values);

    private final Map<String, Map<String, Float>> values;
    private Entity entity;
    private float partialTick;

    public ModelAnimationDefinition(Map<String, Map<String, Float>> values) {
        this.values = Map.copyOf(values);
    }

    /** The value of a part's channel while animating; scales default to 1, the rest to 0. */
    public float getModelValue(String part, String value) {
        Map<String, Float> channels = values.get(part);
        Float set = channels == null ? null : channels.get(value);
        return set != null ? set : value.endsWith("_scale") ? 1F : 0F;
    }

    /** Adds the values to the model's named parts for the context's entity. */
    public void animate(Model<?> model, DataContext context, float partialTick) {
        this.entity = context.getEntity();
        this.partialTick = partialTick;
        values.forEach((name, channels) -> {
            ModelPart part = find(model.root(), name);
            if (part == null) return;
            part.x += getModelValue(name, "x");
            part.y += getModelValue(name, "y");
            part.z += getModelValue(name, "z");
            part.xRot += getModelValue(name, "x_rot");
            part.yRot += getModelValue(name, "y_rot");
            part.zRot += getModelValue(name, "z_rot");
            part.xScale *= getModelValue(name, "x_scale");
            part.yScale *= getModelValue(name, "y_scale");
            part.zScale *= getModelValue(name, "z_scale");
        });
    }

    private static ModelPart find(ModelPart root, String name) {
        if (root.hasChild(name)) return root.getChild(name);
        return null;
    }

    @Override
    public Entity entity() {
        return entity;
    }

    @Override
    public float partialTick() {
        return partialTick;
    }
}

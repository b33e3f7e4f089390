// Stand-in for Minecraft's Model: only the members Fenvilia uses.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** A part tree posed from a render state, drawn with a render type per texture. */
public class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;

    public Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public ModelPart root() {
        return root;
    }

    public RenderType renderType(Identifier texture) {
        return renderType.apply(texture);
    }

    /** Poses the parts for the state; the base model only returns every part to its rest pose. */
    public void setupAnim(S state) {
        resetPose();
    }

    public void resetPose() {
        root.getAllParts().forEach(ModelPart::resetPose);
    }

    /** A model with no state of its own. */
    public static class Simple extends Model<Object> {
        public Simple(ModelPart root, Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}

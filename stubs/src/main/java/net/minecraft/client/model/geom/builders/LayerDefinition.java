// Stand-in for Minecraft's LayerDefinition: only the members Fenvilia uses.
package net.minecraft.client.model.geom.builders;

import java.util.function.UnaryOperator;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh with its texture size, ready to bake. */
public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int textureWidth;
    private final int textureHeight;

    private LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh, textureWidth, textureHeight);
    }

    /** The layer with its mesh changed by the function, same texture size. */
    public LayerDefinition apply(UnaryOperator<MeshDefinition> change) {
        return new LayerDefinition(change.apply(mesh), textureWidth, textureHeight);
    }

    public ModelPart bakeRoot() {
        return mesh.getRoot().bake(textureWidth, textureHeight);
    }
}

package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.client.util.ModelUtil;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** World anchors for the arm lasers' lens. In first person the arm anchor is
 *  offset by a fixed amount; otherwise the lens position is read from a glow
 *  model that mimics the player's current pose. */
public final class ArmLaserAnchors {

    /**
     * Identity of the entity model set the cached models were baked from; compared by reference,
     * so a reload swaps it and clears the cache.
     */
    private static Object modelSet;
    /**
     * Baked glow models keyed by side ("left" or "right"), built on first use.
     */
    private static final Map<String, Model.Simple> MODELS = new HashMap<>();

    /** Returns the anchor at the lens of the given side's laser ("left" or
     *  "right"), falling back to the root anchor when the renderer is not an
     *  avatar renderer. */
    public static ModelUtil.WorldAnchor anchor(String side, AbstractClientPlayer shooter, float partialTick) {
        var mc = Minecraft.getInstance();
        String arm = side + "_arm";
        // Only the local player viewed in first person takes this branch; other players and third
        // person use the model pose.
        if (shooter == mc.player && mc.options.getCameraType().isFirstPerson()) {
            var base = ModelUtil.getWorldAnchor(arm, shooter, partialTick);
            // The offset is in model units of 1/16 block: 3.5/16 sideways, mirrored for the right
            // arm, then a small lift and forward nudge.
            return new ModelUtil.WorldAnchor(
                    new Matrix4f(base.matrix()).translate((side.equals("left") ? 3.5f : -3.5f) / 16, 0.6325f, -0.003125f),
                    base.origin());
        }
        // Third person: pose a baked copy of the laser glow model like the
        // player model and take the centre of the lens's first cube.
        var base = ModelUtil.getWorldAnchor("root", shooter, partialTick);
        if (mc.getEntityRenderDispatcher().getRenderer(shooter) instanceof AvatarRenderer<?> raw) {
            // Unchecked cast: the renderer is asked for the shooter's own type, so it renders
            // AbstractClientPlayer.
            var renderer = (AvatarRenderer<AbstractClientPlayer>) raw;
            var models = mc.getEntityModels();
            // Baked models belong to one model set; rebake after a reload.
            if (modelSet != models) {
                MODELS.clear();
                modelSet = models;
            }
            var pack = MODELS.computeIfAbsent(side, s -> new Model.Simple(
                    models.bakeLayer(new ModelLayerLocation(Identifier.parse("fenvilia:exosuit/mark6/laser_" + s + "_glow"), "main")), RenderTypes::entityCutout));
            // A fresh render state so the glow model gets this frame's interpolated pose.
            var state = renderer.createRenderState(shooter, partialTick);
            ModelUtil.mimicParentModel(renderer.getModel(), pack, state);
            var lens = pack.root().getChild(arm).getChild("laser_" + side).getChild("laser_" + side + "_lens");
            var pose = new PoseStack();
            // Apply the arm and then the laser part transforms in order, so the lens cube lands in
            // the arm's space as the visit below expects.
            pack.root().getChild(arm).translateAndRotate(pose);
            pack.root().getChild(arm).getChild("laser_" + side).translateAndRotate(pose);
            // Array holder because the lambda below can only capture an effectively final
            // variable.
            final Vector3f[] lensPos = new Vector3f[1];
            lens.visit(pose, (p, path, i, cube) -> {
                if (lensPos[0] == null) {
                    // Cube bounds are in pixels; dividing the summed min and max by 32 gives the
                    // centre in blocks, e.g. min 2 and max 4 gives 6/32 = 0.1875.
                    lensPos[0] = p.pose().transformPosition(new Vector3f((cube.minX + cube.maxX) / 32f, (cube.minY + cube.maxY) / 32f, (cube.minZ + cube.maxZ) / 32f));
                }
            });
            // With no cube visited the anchor falls back to the root position itself.
            var matrix = new Matrix4f(base.matrix())
                    .translate(lensPos[0] == null ? new Vector3f() : lensPos[0]);
            return new ModelUtil.WorldAnchor(matrix, base.origin());
        }
        return base;
    }

    private ArmLaserAnchors() {
    }
}

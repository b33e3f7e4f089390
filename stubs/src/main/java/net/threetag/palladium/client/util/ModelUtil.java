// Stand-in for Palladium's ModelUtil: only the members Fenvilia uses.
package net.threetag.palladium.client.util;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

/** Helpers for posing and measuring model parts. */
public class ModelUtil {
    /** A model-space transform anchored at an entity's world position. */
    public record WorldAnchor(Matrix4f matrix, Vec3 origin) {
    }

    /** Copies the offset, rotation, scale and visibility of one part onto another. */
    public static void copyProperties(ModelPart from, ModelPart to) {
        to.loadPose(from.storePose());
        to.visible = from.visible;
    }

    /** The box around the part's own cubes, in blocks, or null when it has none. */
    public static AABB getCubeBounds(ModelPart part) {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        part.visit(new PoseStack(), (pose, path, index, cube) -> {
            if (path.isEmpty()) cubes.add(cube);
        });
        if (cubes.isEmpty()) return null;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (ModelPart.Cube cube : cubes) {
            minX = Math.min(minX, cube.minX); minY = Math.min(minY, cube.minY); minZ = Math.min(minZ, cube.minZ);
            maxX = Math.max(maxX, cube.maxX); maxY = Math.max(maxY, cube.maxY); maxZ = Math.max(maxZ, cube.maxZ);
        }
        return new AABB(minX / 16, minY / 16, minZ / 16, maxX / 16, maxY / 16, maxZ / 16);
    }

    /** The parts from the root's child down to the named part ("body.right_arm"), or empty when missing. */
    public static List<ModelPart> resolvePath(EntityModel<?> model, String path) {
        List<ModelPart> parts = new ArrayList<>();
        ModelPart current = model.root();
        for (String name : path.split("\\.")) {
            if (!current.hasChild(name)) return List.of();
            current = current.getChild(name);
            parts.add(current);
        }
        return parts;
    }

    /** Copies the parent model's pose onto every part the other model shares by name. */
    public static void mimicParentModel(PlayerModel parent, Model<?> model, AvatarRenderState state) {
        parent.setupAnim(state);
        for (String name : new String[]{"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            if (parent.root().hasChild(name) && model.root().hasChild(name)) {
                copyProperties(parent.root().getChild(name), model.root().getChild(name));
            }
        }
    }

    /**
     * The transform of the player's named model part ("root" for the model root) in the player's
     * frame: turned by the body yaw and flipped like entity models.
     */
    public static WorldAnchor getWorldAnchor(String name, AbstractClientPlayer player, float partialTick) {
        PoseStack pose = new PoseStack();
        float bodyYaw = player.yBodyRotO + (player.yBodyRot - player.yBodyRotO) * partialTick;
        pose.mulPose(Axis.YP.rotationDegrees(180F - bodyYaw));
        pose.scale(-1F, -1F, 1F);
        pose.translate(0F, -1.501F, 0F);
        AvatarRenderer<AbstractClientPlayer> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getPlayerRenderer(player);
        if (renderer != null && !name.equals("root") && renderer.getModel().root().hasChild(name)) {
            renderer.getModel().root().getChild(name).translateAndRotate(pose);
        }
        Vec3 origin = new Vec3(player.xo + (player.getX() - player.xo) * partialTick,
                player.yo + (player.getY() - player.yo) * partialTick,
                player.zo + (player.getZ() - player.zo) * partialTick);
        return new WorldAnchor(new Matrix4f(pose.last().pose()), origin);
    }
}

// Stand-in for Palladium's Beam: only the members Fenvilia uses.
package net.threetag.palladium.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.client.renderer.LaserRenderer;
import net.threetag.palladium.logic.context.DataContext;
import org.joml.Vector3f;

/** One beam of a configuration: the laser drawn and where on the body it starts. */
public class Beam {
    private final LaserRenderer laser;
    private final Offset offset;

    public Beam(LaserRenderer laser, Offset offset) {
        this.laser = laser;
        this.offset = offset;
    }

    /**
     * Where the beam starts for the player at the partial tick: the first-person offset in first
     * person, the third-person one otherwise, in model pixels from the player's eyes.
     */
    public Vec3 getOriginPosition(net.minecraft.client.player.AbstractClientPlayer player, float partialTick) {
        boolean firstPerson = player == net.minecraft.client.Minecraft.getInstance().player
                && net.minecraft.client.Minecraft.getInstance().options.getCameraType().isFirstPerson();
        Vector3f pixels = firstPerson ? offset.firstPerson() : offset.thirdPerson();
        double yaw = Math.toRadians(player.getYRot(partialTick));
        double sideX = -Math.cos(yaw), sideZ = -Math.sin(yaw);
        Vec3 eye = player.getEyePosition(partialTick);
        return eye.add(sideX * pixels.x / 16.0, pixels.y / 16.0, sideZ * pixels.x / 16.0)
                .add(player.getViewVector(partialTick).scale(pixels.z / 16.0));
    }

    public Offset offset() {
        return offset;
    }

    /** Draws the beam from one point to another, both camera-relative. */
    public void submit(DataContext context, Vec3 from, Vec3 to, Vec2 size, float growth, float width, PoseStack pose,
                       SubmitNodeCollector collector, int light, int tick, float partialTick) {
        laser.renderPolyline(pose, collector, laser.colors(context), java.util.List.of(from, to), tick, partialTick, growth, width);
    }

    /** Where the beam starts on the body, in model pixels, for each view. */
    public record Offset(Vector3f firstPerson, Vector3f thirdPerson) {
    }
}

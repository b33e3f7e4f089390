// Stand-in for Minecraft's Coordinates: only the members Fenvilia uses.
package net.minecraft.commands.arguments.coordinates;

/**
 * Three parsed coordinates: each absolute or relative to the source ("~"), or all three local to
 * the source's facing ("^ ^ ^": left, up, forward).
 */
public class Coordinates {
    private final double[] values;
    private final boolean[] relative;
    private final boolean local;

    Coordinates(double[] values, boolean[] relative, boolean local) {
        this.values = values.clone();
        this.relative = relative.clone();
        this.local = local;
    }

    /** The position these coordinates name, seen from the source. */
    public net.minecraft.world.phys.Vec3 getPosition(net.minecraft.commands.CommandSourceStack source) {
        net.minecraft.world.phys.Vec3 origin = source.getPosition();
        if (!local) {
            return new net.minecraft.world.phys.Vec3(
                    relative[0] ? origin.x + values[0] : values[0],
                    relative[1] ? origin.y + values[1] : values[1],
                    relative[2] ? origin.z + values[2] : values[2]);
        }
        net.minecraft.world.entity.Entity entity = source.getEntity();
        // Facing comes from the source entity, or 0, 0 without one. Minecraft uses the source's
        // own rotation and anchor, which execute rotated and anchored set.
        float yaw = entity == null ? 0.0F : entity.getYRot();
        float pitch = entity == null ? 0.0F : entity.getXRot();
        double yawRad = Math.toRadians(yaw + 90.0F);
        double pitchRad = Math.toRadians(-pitch);
        double pitchUpRad = Math.toRadians(-pitch + 90.0F);
        net.minecraft.world.phys.Vec3 forward = new net.minecraft.world.phys.Vec3(Math.cos(yawRad) * Math.cos(pitchRad), Math.sin(pitchRad), Math.sin(yawRad) * Math.cos(pitchRad));
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(Math.cos(yawRad) * Math.cos(pitchUpRad), Math.sin(pitchUpRad), Math.sin(yawRad) * Math.cos(pitchUpRad));
        net.minecraft.world.phys.Vec3 left = forward.cross(up).scale(-1.0D);
        return origin.add(left.scale(values[0])).add(up.scale(values[1])).add(forward.scale(values[2]));
    }
}

/*
 * Describes the volume a destruction effect covers and tests points against it in a local frame.
 * frame builds an orthonormal basis from an origin and a direction, and contains and bounds take
 * that Frame to place the shape. Sphere and hemisphere are centred on the origin, while box, cone
 * and beam extend from it along forward.
 */
package net.fenvilia.destruction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record DestructionShape(String type, double width, double height, double length) {
    public static final Codec<DestructionShape> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.string(1, 32).validate(v -> Set.of("box", "sphere", "hemisphere", "cone", "beam").contains(v)
            ? DataResult.success(v)
            : DataResult.error(() -> "Unknown destruction shape: " + v)).fieldOf("type").forGetter(DestructionShape::type),
        Codec.doubleRange(0.01D, 32D).optionalFieldOf("width", 1D).forGetter(DestructionShape::width),
        Codec.doubleRange(0.01D, 32D).optionalFieldOf("height", 1D).forGetter(DestructionShape::height),
        Codec.doubleRange(0.01D, 64D).optionalFieldOf("length", 1D).forGetter(DestructionShape::length)
    ).apply(i, DestructionShape::new));

    public Frame frame(Vec3 origin, Vec3 direction) {
        return frame(origin, direction, false);
    }

    public Frame frame(Vec3 origin, Vec3 direction, boolean keepDirection) {
        // An even sphere looks the same from any direction, so its frame is fixed to +Z unless
        // keepDirection is set.
        if (!keepDirection && type.equals("sphere") && width == height && width == length) {
            direction = new Vec3(0D, 0D, 1D);
        }
        // A hemisphere's forward is flattened to horizontal, so its up axis and its flat side
        // follow world up. A straight-up or zero direction then falls back to +Z.
        if (type.equals("hemisphere")) direction = new Vec3(direction.x, 0D, direction.z);
        if (direction.lengthSqr() < 1e-6D) direction = new Vec3(0D, 0D, 1D);
        Vec3 forward = direction.normalize();
        // Right is forward crossed with world up. A near-vertical forward switches the reference
        // to +Z so the cross product is not zero. Facing +Z gives right -X and up +Y.
        Vec3 right = forward.cross(Math.abs(forward.y) > 0.999D ? new Vec3(0D, 0D, 1D) : new Vec3(0D, 1D, 0D)).normalize();
        return new Frame(origin, right, right.cross(forward).normalize(), forward);
    }

    public boolean contains(Vec3 point, Frame frame) {
        Vec3 delta = point.subtract(frame.origin);
        double x = delta.dot(frame.right) / (width / 2D);
        double y = delta.dot(frame.up) / (height / 2D);
        double z = delta.dot(frame.forward);
        if (type.equals("sphere") || type.equals("hemisphere")) {
            return (!type.equals("hemisphere") || y >= -1e-6D)
                    && x * x + y * y + Math.pow(z / (length / 2D), 2D) <= 1.000001D;
        }
        // The other shapes run from the origin to length. A cone's radius grows linearly from zero
        // at the apex, so at z 5 of length 10 it admits a normalised radius of 0.5. The 1e-6 slack
        // absorbs rounding at the boundary.
        if (z < -1e-6D || z > length + 1e-6D) return false;
        return switch (type) {
            case "cone" -> x * x + y * y <= Math.pow(z / length, 2D) + 1e-6D;
            case "beam" -> x * x + y * y <= 1.000001D;
            default -> Math.abs(x) <= 1.000001D && Math.abs(y) <= 1.000001D;
        };
    }

    /**
     * Moves the eight corners of the shape's enclosing oriented box into world space and keeps
     * their extremes. The result covers the whole shape, and for round shapes and the hemisphere's
     * lower half it covers more than the shape.
     */
    public AABB bounds(Frame frame) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (int x : new int[]{-1, 1}) {
            for (int y : new int[]{-1, 1}) {
                for (int z : new int[]{0, 1}) {
                    double forward = type.equals("sphere") || type.equals("hemisphere")
                            ? (z - 0.5D) * length
                            : z * length;
                    Vec3 p = frame.origin.add(frame.right.scale(x * width / 2D))
                            .add(frame.up.scale(y * height / 2D))
                            .add(frame.forward.scale(forward));
                    minX = Math.min(minX, p.x);
                    minY = Math.min(minY, p.y);
                    minZ = Math.min(minZ, p.z);
                    maxX = Math.max(maxX, p.x);
                    maxY = Math.max(maxY, p.y);
                    maxZ = Math.max(maxZ, p.z);
                }
            }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public record Frame(Vec3 origin, Vec3 right, Vec3 up, Vec3 forward) {}
}

// Stand-in for Minecraft's Direction: only the members Fenvilia uses.
package net.minecraft.core;

/**
 * Up and down come back unchanged in this stub, while Minecraft's getCounterClockWise throws
 * IllegalStateException for them.
 */
public enum Direction {
    DOWN(0, -1, 0, Axis.Y),
    UP(0, 1, 0, Axis.Y),
    NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X),
    EAST(1, 0, 0, Axis.X);

    /** Reads and writes a direction by its lower-case name, such as "north". */
    public static final com.mojang.serialization.Codec<Direction> CODEC = com.mojang.serialization.Codec.STRING.comapFlatMap(name -> {
        for (Direction direction : values()) if (direction.name().toLowerCase(java.util.Locale.ROOT).equals(name)) return com.mojang.serialization.DataResult.success(direction);
        return com.mojang.serialization.DataResult.error(() -> "Unknown direction: " + name);
    }, direction -> direction.name().toLowerCase(java.util.Locale.ROOT));

    /** The unit offset of this direction, as a vector. */
    public net.minecraft.world.phys.Vec3 getUnitVec3() {
        return new net.minecraft.world.phys.Vec3(stepX, stepY, stepZ);
    }

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    /** The horizontal direction a yaw faces: 0 south, 90 west, 180 north, 270 east. */
    public static Direction fromYRot(double yRot) {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    /** The horizontal direction a quarter turn counter-clockwise seen from above; up and down stay. */
    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> this;
        };
    }

    /** The yaw facing this way: south 0, west 90, north 180, east 270; 0 for up and down. */
    public float toYRot() {
        return switch (this) {
            case SOUTH -> 0F;
            case WEST -> 90F;
            case NORTH -> 180F;
            case EAST -> 270F;
            default -> 0F;
        };
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Axis getAxis() {
        return axis;
    }

    /** The unit offset of this direction, as a block position. */
    public BlockPos getUnitVec3i() {
        return new BlockPos(stepX, stepY, stepZ);
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public enum Axis {
        X, Y, Z;

        public boolean isVertical() {
            return this == Y;
        }

        public boolean isHorizontal() {
            return this != Y;
        }
    }
}

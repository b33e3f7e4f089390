// Stand-in for Minecraft's BlockStateProperties: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<net.minecraft.core.Direction> HORIZONTAL_FACING = EnumProperty.create("facing",
            net.minecraft.core.Direction.class, net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.EAST,
            net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST);

    /** Any of the six directions, as a dispenser faces. */
    public static final EnumProperty<net.minecraft.core.Direction> FACING = EnumProperty.create("facing", net.minecraft.core.Direction.class);

    public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.class);

    /**
     * The game's LIT, POWERED and TRIGGERED are BooleanProperty; this stub types them as plain
     * Property<Boolean>, with values true then false, as the game's.
     */
    public static final Property<Boolean> LIT = bool("lit");

    public static final Property<Boolean> POWERED = bool("powered");

    public static final Property<Boolean> TRIGGERED = bool("triggered");

    public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);

    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 1);

    private static Property<Boolean> bool(String name) {
        return new Property<>(name, Boolean.class, java.util.List.of(true, false));
    }
}

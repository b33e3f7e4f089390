// Stand-in for Minecraft's ItemDisplayContext: only the members Fenvilia uses.
package net.minecraft.world.item;

public enum ItemDisplayContext implements net.minecraft.util.StringRepresentable {
    NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI, GROUND, FIXED;

    public static final com.mojang.serialization.Codec<ItemDisplayContext> CODEC =
            net.minecraft.util.StringRepresentable.fromEnum(ItemDisplayContext::values);

    @Override
    public String getSerializedName() {
        // Gives third_person_left_hand, where Minecraft serializes thirdperson_lefthand.
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}

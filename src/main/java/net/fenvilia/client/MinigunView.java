/*
 * Works out where first-person minigun effects should appear: active tells whether the local
 * player sees a hand-held minigun in first person, and offset turns the arm constants into a
 * world-space shift that MinigunEffectsRenderer adds to muzzle and casing points.
 */
package net.fenvilia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.weapon.Minigun;

public final class MinigunView {
    public static final float ARM_LIFT = 12;
    public static final float ARM_FORWARD = 16;
    public static final float ARM_SIDE = 2;
    private static final double MODEL_UNIT = 0.05859375;

    private MinigunView() {}

    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.getCameraEntity() == mc.player
                && mc.options.getCameraType().isFirstPerson()
                && Minigun.is(mc.player.getMainHandItem());
    }

    public static Vec3 offset() {
        if (!active()) return Vec3.ZERO;
        LocalPlayer player = Minecraft.getInstance().player;
        // At body yaw 0 and scale 1 the offset is (0.1171875, 0.703125, 0.9375); the vector turns
        // with body yaw and grows with the scale attribute.
        return new Vec3(ARM_SIDE * MODEL_UNIT, ARM_LIFT * MODEL_UNIT, ARM_FORWARD * MODEL_UNIT)
                .yRot((float) -Math.toRadians(player.yBodyRot))
                .scale(player.getAttributeValue(Attributes.SCALE));
    }
}

/*
 * Adds Mark V leg behaviour on the server while powered legs are worn and no dressing motion runs.
 * A per-tick listener keeps a transient sprint speed modifier only during grounded sprinting
 * without repulsor flight. A jump listener raises sprint or crouch jumps to the velocity that
 * jumpVelocity computes.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.fenvilia.power.ability.genetics.GeneticDefectAbility;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;

/** Mark V leg locomotion: boosted sprint and crouch jumps and a ground sprint speed bonus. */
// @formatter:off
public final class Mark5Ground {
    private static final Identifier SPRINT = Identifier.parse("fenvilia:mark5_ground_sprint");
    /**
     * Slot index 2 is the legs position in the Mark V suit definition.
     */
    public static boolean active(LivingEntity player) { return player != null && SuitParts.valid(player.getItemBySlot(EquipmentSlot.LEGS), 2, AssemblyDefinitions.MARK5) && SuitEnergy.powered(player) && !DressingMotion.active(player); }
    /**
     * Starts at 1 and drops by the genetic agility penalty, never below 0; it is 0 when inactive.
     */
    public static float agilityVelocity(LivingEntity player) { return active(player) ? Math.max(0F, 1F - GeneticDefectAbility.agilityPenalty(player)) : 0F; }
    /**
     * Simulates vertical motion per tick (move, then subtract 0.08 and keep 98%) for up to 200
     * ticks or until rising stops, returning the peak; 0.42 rises 0.42, then 0.3332, and so on.
     */
    public static double height(double velocity) { double y = 0; double max = 0; for (int i = 0; i < 200 && velocity > 0; i++) { y += velocity; max = Math.max(max, y); velocity = (velocity - 0.08) * 0.98; } return max; }
    /** Binary-searches the launch velocity whose apex is one block above a vanilla jump, using vanilla gravity and drag. */
    public static double jumpVelocity() { double goal = height(0.42) + 1.0; double lo = 0.42, hi = 1.0; for (int i = 0; i < 48; i++) { double mid = (lo + hi) / 2; if (height(mid) < goal) lo = mid; else hi = mid; } return hi; }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            Player player = event.getEntity();
            if (player.level().isClientSide()) return;
            AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attribute == null) return;
            boolean wants = active(player) && player.isSprinting() && player.onGround() && !HandRepulsors.flying(player);
            // ADD_VALUE adds 0.05 to the base speed; the modifier is transient, so it is never
            // saved, and it is only added or removed when the state changes.
            if (wants && !attribute.hasModifier(SPRINT)) attribute.addTransientModifier(new AttributeModifier(SPRINT, 0.05, AttributeModifier.Operation.ADD_VALUE));
            else if (!wants && attribute.hasModifier(SPRINT)) attribute.removeModifier(SPRINT);
        });
        NeoForge.EVENT_BUS.addListener((LivingEvent.LivingJumpEvent event) -> {
            LivingEntity entity = event.getEntity();
            if (entity.level().isClientSide() || !active(entity) || (!entity.isSprinting() && !entity.isShiftKeyDown()) || HandRepulsors.flying(entity)) return;
            Vec3 v = entity.getDeltaMovement(); double target = jumpVelocity();
            // Only raises vertical speed and keeps horizontal motion, so a jump that is already
            // stronger is left alone.
            if (v.y < target) DirectedMotionAbility.motion(entity, new Vec3(v.x, target, v.z));
        });
    }
    private Mark5Ground() {}
}
// @formatter:on

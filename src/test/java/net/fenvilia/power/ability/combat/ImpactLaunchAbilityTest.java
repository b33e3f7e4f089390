/*
 * Checks impact_launch paired through hold_ability with a target_hold. In one tick the hold grabs
 * the zombie 2 blocks ahead, and the launch releases it, sets its velocity to throw_speed along
 * the caster's look and runs launch_actions on it. A second tick confirms the released target is
 * not grabbed again.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** impact_launch with hold_ability: on activation the held targets are let go and thrown along the caster's look. */
class ImpactLaunchAbilityTest {
    @Test
    void throwsTheHeldTargetAlongTheLookAndRunsLaunchActions() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        player.setYRot(0F);
        // Yaw and pitch of 0 make the look +Z, so a throw_speed of 4 should give a velocity of
        // exactly (0, 0, 4).
        player.setXRot(0F);
        Zombie target = new Zombie(EntityType.ZOMBIE, player.level());
        target.setPos(0, 64, 2);
        ItemStack armour = new ItemStack(Items.DIAMOND);
        armour.set(DataComponents.MAX_DAMAGE, 100);
        target.setItemSlot(EquipmentSlot.CHEST, armour);
        player.level().addFreshEntity(target);
        PowerTestGame.grant(player, "grab", "{\"type\":\"fenvilia:target_hold\"}");
        // hold_ability refers to the target_hold granted as grab just above, and launch_actions
        // wear the target's chest by 1 as a witness.
        PowerTestGame.grant(player, "throw", "{\"type\":\"fenvilia:impact_launch\",\"hold_ability\":\"test:grab#grab\",\"throw_speed\":4,"
                + "\"launch_actions\":[{\"type\":\"fenvilia:hurt_equipment\",\"slots\":[\"chest\"],\"amount\":1}]}");
        PowerTestGame.tick(player, 1);
        assertEquals(0, target.getDeltaMovement().distanceTo(new Vec3(0, 0, 4)), 1e-9);
        assertFalse(TargetHoldAbility.held(target));
        assertEquals(1, target.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
        Vec3 thrownFrom = target.position();
        PowerTestGame.tick(player, 1);
        // The hold is still active, yet the target keeps the spot it was thrown from instead of
        // being placed at the hold again.
        assertEquals(thrownFrom, target.position(), "a released hold does not grab again while still active");
    }
}

/*
 * Checks shield_block by posting mob-attack damage events at a player looking along +Z. Once
 * raise_ticks have passed, hits from attackers in front that are at most max_damage are cancelled,
 * and the attacker is pushed away. An attacker holding an axe gets one hit blocked, then blocking
 * stays off for axe_disable_ticks.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.Test;

/** shield_block: a raised shield cancels hits from inside its front cone; axes lock it out for a while. */
class ShieldBlockAbilityTest {
    private static Zombie zombie(ServerPlayer player, double x, double z) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(x, 64, z);
        player.level().addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Returns whether the shield cancelled a mob attack from that attacker; the player's health is
     * never touched.
     */
    private static boolean blocked(ServerPlayer player, LivingEntity attacker, float amount) {
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player, player.damageSources().mobAttack(attacker), amount)).isCanceled();
    }

    /** A player at the origin looking along +Z. */
    private static ServerPlayer facingSouth() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        player.setYRot(0F);
        player.setXRot(0F);
        return player;
    }

    @Test
    void blocksFrontalHitsOnlyOnceRaisedAndWithinMaxDamage() {
        ServerPlayer player = facingSouth();
        // A raise_ticks of 3 means blocking starts only after three enabled ticks.
        PowerTestGame.grant(player, "shield", "{\"type\":\"fenvilia:shield_block\",\"raise_ticks\":3,\"max_damage\":8}");
        Zombie front = zombie(player, 0, 2), behind = zombie(player, 0, -2);
        // Only 1 of the 3 raise ticks has passed.
        PowerTestGame.tick(player, 1);
        assertFalse(blocked(player, front, 4F), "still raising");
        // Three ticks have now passed in total, so the shield is up.
        PowerTestGame.tick(player, 2);
        assertTrue(blocked(player, front, 4F));
        assertTrue(front.getDeltaMovement().z > 0, "the blocked attacker is knocked back away from the defender");
        // The zombie behind, at z = -2, lies outside the front cone.
        assertFalse(blocked(player, behind, 4F));
        // A hit of 9 exceeds the max_damage of 8, while the earlier hits of 4 were below it.
        assertFalse(blocked(player, front, 9F), "hits above max_damage go through");
    }

    @Test
    void anAxeHitDisablesBlockingForTheLockout() {
        ServerPlayer player = facingSouth();
        // A raise_ticks of 0 puts the shield up on the first tick.
        PowerTestGame.grant(player, "shield", "{\"type\":\"fenvilia:shield_block\",\"raise_ticks\":0,\"axe_disable_ticks\":10}");
        Zombie axeman = zombie(player, 0, 2);
        axeman.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(new AxeItem(new Item.Properties())));
        PowerTestGame.tick(player, 1);
        assertTrue(blocked(player, axeman, 4F));
        // The first axe hit was blocked but started the 10-tick lockout, so the next identical hit
        // goes through.
        assertFalse(blocked(player, axeman, 4F));
        PowerTestGame.tick(player, 10);
        // After 10 more ticks the lockout has run out, and the same attacker is blocked again.
        assertTrue(blocked(player, axeman, 4F));
    }
}

/*
 * Checks damage_actions by granting it, ticking once, then hurting the holder through hurtServer.
 * A run of the actions shows up as chest wear, and prevented damage shows up as a false return
 * with health unchanged. The second test uses a zombie holder for a fatal entry that keeps it
 * alive.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** damage_actions: runs actions on matching incoming or fatal damage, optionally preventing it. */
class DamageActionsAbilityTest {
    /** The actions under test wear the holder's chest item by one, which shows that they ran. */
    private static final String WEAR = "[{\"type\":\"fenvilia:hurt_equipment\",\"slots\":[\"chest\"],\"amount\":1}]";

    /**
     * A diamond given MAX_DAMAGE 100 can take durability wear, so worn reads 0 until an action
     * wears it.
     */
    private static <T extends LivingEntity> T armoured(T entity) {
        ItemStack chest = new ItemStack(Items.DIAMOND);
        chest.set(DataComponents.MAX_DAMAGE, 100);
        entity.setItemSlot(EquipmentSlot.CHEST, chest);
        return entity;
    }

    /**
     * Returns the durability damage taken by the chest item; each run of the actions adds 1.
     */
    private static int worn(LivingEntity entity) {
        return entity.getItemBySlot(EquipmentSlot.CHEST).getDamageValue();
    }

    @Test
    void preventDamageCancelsOnlyTheListedDamageType() {
        ServerPlayer player = armoured(PowerTestGame.player());
        PowerTestGame.grant(player, "guard", "{\"type\":\"fenvilia:damage_actions\",\"damage_type\":\"minecraft:mob_attack\","
                + "\"prevent_damage\":true,\"actions\":" + WEAR + "}");
        PowerTestGame.tick(player, 1);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        float health = player.getHealth();
        // A mob attack matches the listed type, so the hit is cancelled, health stays the same and
        // the actions wear the chest once.
        assertFalse(player.hurtServer(player.level(), player.damageSources().mobAttack(zombie), 4F));
        assertEquals(health, player.getHealth());
        assertEquals(1, worn(player));
        // Generic damage does not match the listed type, so it lands in full and the wear stays at
        // 1.
        assertTrue(player.hurtServer(player.level(), player.damageSources().generic(), 4F));
        assertEquals(health - 4F, player.getHealth(), 1e-4);
        assertEquals(1, worn(player));
    }

    @Test
    void fatalPreventDeathLeavesTheEntityAliveAtOneHealth() {
        ServerPlayer player = PowerTestGame.player();
        // A zombie holder: a dying player also meets the cybernetics death listener, which needs launcher-only attachments.
        Zombie zombie = armoured(new Zombie(EntityType.ZOMBIE, player.level()));
        PowerTestGame.grant(zombie, "last_stand", "{\"type\":\"fenvilia:damage_actions\",\"fatal\":true,\"prevent_death\":true,\"actions\":" + WEAR + "}");
        PowerTestGame.tick(zombie, 1);
        // 5 damage against a zombie's 20 health is not lethal, so the fatal entry stays idle.
        zombie.hurtServer(player.level(), player.damageSources().generic(), 5F);
        assertEquals(0, worn(zombie), "a fatal entry ignores hits that do not kill");
        // 1000 damage would kill the zombie, so prevent_death leaves it at 1 health and the
        // actions run once.
        zombie.hurtServer(player.level(), player.damageSources().generic(), 1000F);
        assertTrue(zombie.isAlive());
        assertEquals(1F, zombie.getHealth());
        assertEquals(1, worn(zombie));
    }
}

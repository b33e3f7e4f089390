/*
 * Checks that disarm, activated on its first tick by a mob holding the ability, empties both hands
 * of the aimed target. The stacks move with their counts intact into the taker's empty hands, and
 * target_actions then run on the target. The taker faces +Z with the target 1.5 blocks ahead,
 * inside the range of 3.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** disarm: on activation the aimed living target's held items move into the taker's free hands. */
class DisarmAbilityTest {
    @Test
    void takesBothHeldItemsFromTheAimedTargetIntoFreeHands() {
        ServerPlayer player = PowerTestGame.player();
        // A mob taker: a player taker also records the grab arm in a launcher-only attachment.
        Zombie taker = new Zombie(EntityType.ZOMBIE, player.level());
        taker.setPos(0, 64, 0);
        // Yaw 0 with pitch 0 looks straight along +Z, toward where the target is placed.
        taker.setYRot(0F);
        taker.setXRot(0F);
        // Both zombies are added to the level so the aim search can find the target.
        player.level().addFreshEntity(taker);
        Zombie target = new Zombie(EntityType.ZOMBIE, player.level());
        target.setPos(0, 64, 1.5);
        player.level().addFreshEntity(target);
        target.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK, 2));
        target.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.ARROW, 5));
        ItemStack armour = new ItemStack(Items.DIAMOND);
        // Setting a max damage makes the diamond damageable, so the hurt_equipment action leaves a
        // visible wear of 1 in the chest slot.
        armour.set(DataComponents.MAX_DAMAGE, 100);
        target.setItemSlot(EquipmentSlot.CHEST, armour);
        PowerTestGame.grant(taker, "disarm", "{\"type\":\"fenvilia:disarm\",\"range\":3,"
                + "\"target_actions\":[{\"type\":\"fenvilia:hurt_equipment\",\"slots\":[\"chest\"],\"amount\":1}]}");
        PowerTestGame.tick(taker, 1);
        assertTrue(target.getMainHandItem().isEmpty());
        assertTrue(target.getOffhandItem().isEmpty());
        assertEquals(Items.STICK, taker.getMainHandItem().getItem());
        // The counts of 2 and 5 carry over whole, and the taker started with both hands empty.
        assertEquals(2, taker.getMainHandItem().getCount());
        assertEquals(Items.ARROW, taker.getOffhandItem().getItem());
        assertEquals(5, taker.getOffhandItem().getCount());
        assertEquals(1, target.getItemBySlot(EquipmentSlot.CHEST).getDamageValue(), "target_actions run on the disarmed target");
    }
}

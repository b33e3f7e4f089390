/*
 * Tests the extra_hands ability: a mob that has it attacks at a shorter interval once ticked, and
 * decoding enforces one or two hands on distinct, in-range hotbar slots. HANDS is the valid
 * definition that both tests build on.
 */
package net.fenvilia.power.hand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.fenvilia.TestGame;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.threetag.palladium.power.ability.Ability;
import org.junit.jupiter.api.Test;

/** extra_hands: one or two uniquely bound hands; on a mob it quickens melee while enabled. */
class ExtraHandsAbilityTest {
    /**
     * Two hands on hotbar slots 7 and 8, with the mob attack interval multiplied by 0.5.
     */
    private static final String HANDS = "{\"type\":\"fenvilia:extra_hands\",\"mob_attack_interval_factor\":0.5,\"hands\":["
            + "{\"id\":\"upper\",\"left\":true,\"bone\":\"arm_a\",\"hotbar_slot\":7},"
            + "{\"id\":\"lower\",\"left\":false,\"bone\":\"arm_b\",\"hotbar_slot\":8}]}";

    @Test
    void mobAttacksSoonerWithTheHandsOut() {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, TestGame.server().overworld());
        // Without the ability the base interval 20 comes back unchanged.
        assertEquals(20, ExtraHands.mobAttackInterval(zombie, 20));
        PowerTestGame.grant(zombie, "hands", HANDS);
        PowerTestGame.tick(zombie, 1);
        // After the grant and one tick, 20 × 0.5 gives 10, while a base of 1 stays 1 instead of
        // dropping to 0.5.
        assertEquals(10, ExtraHands.mobAttackInterval(zombie, 20));
        assertEquals(1, ExtraHands.mobAttackInterval(zombie, 1));
        assertSame(ExtraHands.definition(zombie), ExtraHands.visualDefinition(zombie));
    }

    @Test
    void handsMustBeOneOrTwoWithUniqueSlots() {
        // Moving the second hand to slot 7 repeats a slot and throws; an empty hands list also
        // throws.
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC, HANDS.replace("\"hotbar_slot\":8", "\"hotbar_slot\":7")));
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:extra_hands\",\"hands\":[]}"));
        // Slot 9 is past the last hotbar slot 8, and the codec refuses it.
        assertEquals(true, PowerTestGame.refuses(Ability.CODEC, HANDS.replace("\"hotbar_slot\":8", "\"hotbar_slot\":9")));
    }
}

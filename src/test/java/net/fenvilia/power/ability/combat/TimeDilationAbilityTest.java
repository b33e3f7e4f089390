/*
 * Checks time_dilation with radius 10 and slowdown_factor 4 against one zombie 5 blocks away and
 * one 20 blocks away. The player is ticked first so the ability is enabled. Then an
 * EntityTickEvent.Pre is posted for each zombie, because the test expects the change to land when
 * the affected entity itself ticks.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.junit.jupiter.api.Test;

/** time_dilation: living entities inside the aura move slower and fall slower, keeping their jump height. */
class TimeDilationAbilityTest {
    private static Zombie zombie(ServerPlayer player, double x) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(x, 64, 0);
        zombie.setOnGround(true);
        player.level().addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void slowsLivingEntitiesInsideTheRadiusByTheFactor() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        Zombie inside = zombie(player, 5), outside = zombie(player, 20);
        double speed = inside.getAttributeValue(Attributes.MOVEMENT_SPEED), gravity = inside.getAttributeValue(Attributes.GRAVITY),
                jump = inside.getAttributeValue(Attributes.JUMP_STRENGTH);
        PowerTestGame.grant(player, "slow", "{\"type\":\"fenvilia:time_dilation\",\"radius\":10,\"slowdown_factor\":4}");
        PowerTestGame.tick(player, 1);
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(inside));
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(outside));
        assertEquals(speed / 4, inside.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        // Gravity is divided by the factor squared (4 × 4 = 16) while jump strength is divided by
        // 4. A jump's height is v²/2g, and (v/4)² over 2(g/16) gives the same v²/2g, so jump
        // height does not change.
        assertEquals(gravity / 16, inside.getAttributeValue(Attributes.GRAVITY), 1e-9);
        assertEquals(jump / 4, inside.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9);
        // Outside the radius the base movement speed is kept.
        assertEquals(speed, outside.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }
}

/*
 * Checks fenvilia:blast by placing a zombie eight blocks straight ahead of a level-looking player,
 * then reading where the blast ends and what damage lands. After one tick, the ability's BLAST
 * data component holds the end point. Ten rounds of level and player ticks then let the hit arrive
 * before health is compared.
 */
package net.fenvilia.power.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

/** fenvilia:blast ends at the first entity or block along the look and hits an entity only when nothing blocks it. */
class PreciseBlastAbilityTest {
    /**
     * The impact deals 4 generic damage and can reach 20 blocks, so any end point well short of 20
     * means something stopped the blast.
     */
    private static final String BLAST = "{\"type\":\"fenvilia:blast\",\"beam\":\"test:beam\",\"speed\":2,"
            + "\"impact\":{\"damage\":4,\"damage_type\":\"minecraft:generic\",\"max_distance\":20}}";

    private static Zombie target(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        // With the player at z 0.5 and the zombie at z 8.5 on the same column, the zombie stands 8
        // blocks along the player's look.
        zombie.setPos(0.5, 70, 8.5);
        level.addFreshEntity(zombie);
        // Vanilla's data holds the generic damage type; the stand-in registries start empty.
        var damageTypes = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        // Registering only when the key is absent lets each test call target without adding the
        // same key twice.
        if (!damageTypes.containsKey(Identifier.withDefaultNamespace("generic"))) damageTypes.register(Identifier.withDefaultNamespace("generic"), new DamageType());
        player.setPos(0.5, 70, 0.5);
        // Yaw 0 and pitch 0 aim the look level along positive z, toward the zombie.
        player.setYRot(0F);
        player.setXRot(0F);
        return zombie;
    }

    @Test
    void theBlastStopsAtTheFirstEntityAndHurtsIt() {
        ServerPlayer player = PowerTestGame.player();
        Zombie zombie = target(player);
        float health = zombie.getHealth();
        AbilityInstance<?> blast = PowerTestGame.grant(player, "blast", BLAST).getAbilities().get("blast");
        PowerTestGame.tick(player, 1);
        double end = blast.get(PalladiumDataComponents.Abilities.BLAST.get()).target().z;
        // The window (7.5, 8.5] covers the zombie's near side, far short of the 20-block limit.
        assertTrue(end > 7.5 && end <= 8.5, "ends on the zombie, not at 20 blocks: " + end);
        // Each round ticks the level and then the player, giving the blast time to reach the
        // zombie.
        for (int i = 0; i < 10; i++) {
            ((ServerLevel) player.level()).tick(() -> true);
            PowerTestGame.tick(player, 1);
        }
        assertEquals(health - 4, zombie.getHealth(), 1e-5);
    }

    @Test
    void aWallInFrontShieldsTheEntityBehindIt() {
        ServerPlayer player = PowerTestGame.player();
        Zombie zombie = target(player);
        // The block at z 4 spans z 4 to 5 and y 71 to 72, which contains the player's eye line.
        // The look therefore meets the block's near face at exactly z 4.0.
        player.level().setBlockAndUpdate(new BlockPos(0, 71, 4), Blocks.OBSIDIAN.defaultBlockState());
        float health = zombie.getHealth();
        AbilityInstance<?> blast = PowerTestGame.grant(player, "blast", BLAST).getAbilities().get("blast");
        PowerTestGame.tick(player, 1);
        assertEquals(4.0, blast.get(PalladiumDataComponents.Abilities.BLAST.get()).target().z, 1e-6);
        for (int i = 0; i < 10; i++) {
            ((ServerLevel) player.level()).tick(() -> true);
            PowerTestGame.tick(player, 1);
        }
        assertEquals(health, zombie.getHealth());
    }
}

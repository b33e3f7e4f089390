/*
 * Grants genetics abilities to players and mobs through PowerTestGame and checks what one or more
 * ticks of each does. Breeding readiness is tested on an AgeableMob built with the zombie entity
 * type, and genetic defects are tested to strike on activation and only once. The unsteady_resolve
 * weakness is tested against a health threshold and the flight penalty only once enabled.
 * Biological interaction is tested by damage to a zombie placed in front of the player, with and
 * without a blood minimum.
 */
package net.fenvilia.power.ability.genetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

/** Genetics abilities as power data configures them: breeding_ready, genetic_defect, weakness and biological_interaction. */
class GeneticAbilitiesTest {
    /** A plain adult-or-baby mob of the game, as a breeding animal stands for. */
    private static final class Breeder extends AgeableMob {
        /**
         * EntityType.ZOMBIE is typed for Zombie, which is not an AgeableMob, so the raw cast is
         * what lets this constructor compile and build a bare ageable mob on the player's level.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        Breeder(ServerPlayer near) {
            super((EntityType) EntityType.ZOMBIE, near.level());
        }
    }

    @Test
    void breedingReadyClearsAnAdultsCooldownButLeavesABabyYoung() {
        ServerPlayer player = PowerTestGame.player();
        Breeder adult = new Breeder(player);
        // In AgeableMob a positive age is a breeding cooldown and a negative age is time left as a
        // baby: 6000 makes an adult that cannot yet breed, and -24000 makes a baby.
        adult.setAge(6000);
        Breeder baby = new Breeder(player);
        baby.setAge(-24000);
        PowerTestGame.grant(adult, "ready", "{\"type\":\"fenvilia:breeding_ready\"}");
        PowerTestGame.grant(baby, "ready", "{\"type\":\"fenvilia:breeding_ready\"}");
        PowerTestGame.tick(adult, 1);
        PowerTestGame.tick(baby, 1);
        // The adult's cooldown is cleared to 0 while the baby's negative age is left as it was, so
        // the ability does not grow babies up.
        assertEquals(0, adult.getAge());
        assertEquals(-24000, baby.getAge());
    }

    @Test
    void geneticDefectsStrikeOnceOnActivation() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "blind", "{\"type\":\"fenvilia:genetic_defect\",\"operation\":\"blindness\"}");
        PowerTestGame.grant(player, "heart", "{\"type\":\"fenvilia:genetic_defect\",\"operation\":\"heart_attack\"}");
        PowerTestGame.grant(player, "agility", "{\"type\":\"fenvilia:genetic_defect\",\"operation\":\"agility_penalty\"}");
        // Before any tick the defects are granted but not yet enabled, so the penalty reads 0.
        assertEquals(0F, GeneticDefectAbility.agilityPenalty(player));
        float health = player.getHealth();
        PowerTestGame.tick(player, 1);
        MobEffectInstance blindness = player.getEffect(MobEffects.BLINDNESS);
        // The blindness defect applies amplifier 2 for 200 ticks, and the heart attack takes 18
        // health in one hit.
        assertEquals(2, blindness.getAmplifier());
        assertEquals(200, blindness.getDuration());
        assertEquals(health - 18F, player.getHealth(), 1e-4);
        assertEquals(2F, GeneticDefectAbility.agilityPenalty(player));
        PowerTestGame.tick(player, 5);
        assertEquals(health - 18F, player.getHealth(), 1e-4, "a one-shot defect does not repeat while enabled");
        // An operation name outside the known set is refused by the ability codec.
        assertTrue(PowerTestGame.refuses(net.threetag.palladium.power.ability.Ability.CODEC,
                "{\"type\":\"fenvilia:genetic_defect\",\"operation\":\"sneezing\"}"));
    }

    @Test
    void unsteadyResolveAppliesItsEffectsOnlyAtOrBelowTheHealthThreshold() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "resolve", "{\"type\":\"fenvilia:weakness\",\"operation\":\"unsteady_resolve\",\"health_threshold\":8,"
                + "\"effects\":[{\"effect\":\"minecraft:weakness\",\"duration\":40,\"level\":2}]}");
        // Health 9 is one above the threshold of 8, so twenty ticks give no effect; at exactly 8
        // the effect applies, so the comparison includes the threshold.
        player.setHealth(9F);
        PowerTestGame.tick(player, 20);
        assertFalse(player.hasEffect(MobEffects.WEAKNESS));
        player.setHealth(8F);
        PowerTestGame.tick(player, 10);
        // The effect's level 2 in the data becomes amplifier 1.
        assertEquals(1, player.getEffect(MobEffects.WEAKNESS).getAmplifier());
    }

    @Test
    void flightPenaltyCountsOnlyWhileTheWeaknessIsEnabled() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "wings", "{\"type\":\"fenvilia:weakness\",\"operation\":\"flight_penalty\"}");
        // The penalty reads zero before the first tick; after it the weakness is enabled and the
        // penalty reads 10.
        assertEquals(0D, WeaknessAbility.flightPenalty(player));
        PowerTestGame.tick(player, 1);
        assertEquals(10D, WeaknessAbility.flightPenalty(player));
    }

    @Test
    void biologicalInteractionHurtsTheAimedMobOnlyWhenItsInfusedBloodSuffices() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        player.setYRot(0F);
        player.setXRot(0F);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        // The zombie stands 1.5 blocks straight ahead of a player facing +z at yaw and pitch 0, so
        // it is the aimed mob.
        zombie.setPos(0, 64, 1.5);
        player.level().addFreshEntity(zombie);
        // Vanilla's data holds the generic damage type; the stand-in registries start empty.
        var damageTypes = player.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        if (!damageTypes.containsKey(Identifier.withDefaultNamespace("generic"))) damageTypes.register(Identifier.withDefaultNamespace("generic"), new DamageType());
        float health = zombie.getHealth();
        PowerTestGame.grant(player, "needs_blood", "{\"type\":\"fenvilia:biological_interaction\",\"interactions\":"
                + "{\"default\":{\"minimum_blood\":1,\"damage\":3,\"damage_type\":\"minecraft:generic\"}}}");
        // needs_blood asks for at least one unit of infused blood, and this zombie is never given
        // any, so its first tick leaves the zombie's health unchanged.
        PowerTestGame.tick(player, 1);
        assertEquals(health, zombie.getHealth(), 1e-4);
        PowerTestGame.grant(player, "touch", "{\"type\":\"fenvilia:biological_interaction\",\"tick_interval\":5,\"interactions\":"
                + "{\"default\":{\"damage\":3,\"damage_type\":\"minecraft:generic\"}}}");
        // touch has no blood minimum, so its first enabled tick deals 3.
        PowerTestGame.tick(player, 1);
        assertEquals(health - 3F, zombie.getHealth(), 1e-4);
        // Five more ticks, each after a level tick, bring touch round to its next interval.
        // needs_blood stays granted throughout and still deals nothing, so the total loss is 3 × 2
        // = 6.
        for (int i = 0; i < 5; i++) {
            // A game tick moves the level clock on, as the server does before entities tick.
            player.level().tick(() -> true);
            PowerTestGame.tick(player, 1);
        }
        assertEquals(health - 6F, zombie.getHealth(), 1e-4, "repeats every tick_interval enabled ticks");
    }
}

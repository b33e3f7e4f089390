/*
 * Checks abilities that act on whatever lies on the holder's line of sight. aimNorthSouth fixes
 * the holder's position and rotation so that a target placed on the z axis near y 64 sits on the
 * aim line. Each test grants the ability, then ticks once to enable it and let it fire, then
 * inspects the target. experience_transfer uses two TestGame players on the same server,
 * raytrace_effects uses a zombie, and pet_ownership uses the local Pet class.
 */
package net.fenvilia.power.ability.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import net.fenvilia.TestGame;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

/** Abilities that act on the entity the holder aims at: experience_transfer, raytrace_effects, pet_ownership. */
class AimedAbilitiesTest {
    /** A tameable animal of the game, as a wolf or cat stands for. */
    private static final class Pet extends TamableAnimal {
        /**
         * The raw cast hands TamableAnimal an entity type without registering a new one; the
         * unchecked and raw warnings it raises are suppressed.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        Pet(ServerPlayer near) {
            super((EntityType) EntityType.ZOMBIE, near.level());
        }
    }

    /** Puts the player at the origin looking straight along +z, level with the ground. */
    private static void aimNorthSouth(ServerPlayer player) {
        // Yaw 0 faces +z and pitch 0 is level, so the ray from the eye runs along z at eye height.
        player.setPos(0, 64, 0);
        player.setYRot(0F);
        player.setXRot(0F);
    }

    @Test
    void experienceTransferDrainsTheAimedPlayerOnlyOfWhatItHas() {
        MinecraftServer server = TestGame.server();
        ServerPlayer receiver = TestGame.player(server, "Receiver", new ArrayList<>());
        ServerPlayer donor = TestGame.player(server, "Donor", new ArrayList<>());
        aimNorthSouth(receiver);
        // The donor's feet go at 64 + eye height − half its own height, so the middle of its box
        // is at the receiver's eye height, 3 blocks ahead on the ray.
        donor.setPos(0, 64 + receiver.getEyeHeight() - donor.getBbHeight() / 2, 3);
        donor.giveExperiencePoints(10);
        PowerTestGame.grant(receiver, "siphon", "{\"type\":\"fenvilia:experience_transfer\",\"xp_points\":4,\"range\":8}");
        // One enabled tick moves xp_points 4: the receiver goes to 4 and the donor from 10 down to
        // 6.
        PowerTestGame.tick(receiver, 1);
        assertEquals(4, receiver.totalExperience);
        assertEquals(6, ExperienceTransferAbility.experience(donor));
        // Four more ticks would ask for 16 more points, but the donor has only 6 left, so the
        // receiver stops at 10 and the donor at 0.
        PowerTestGame.tick(receiver, 4);
        assertEquals(10, receiver.totalExperience, "only the 10 points the donor held move");
        assertEquals(0, ExperienceTransferAbility.experience(donor));
        // When the receiver is also the donor, transfer returns 0 moved.
        assertEquals(0, ExperienceTransferAbility.transfer(receiver, receiver, 5), "no transfer to oneself");
    }

    @Test
    void raytraceEffectsHitTheAimedMobOnceWithoutARepeatInterval() {
        ServerPlayer player = PowerTestGame.player();
        aimNorthSouth(player);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(0, 64, 3);
        player.level().addFreshEntity(zombie);
        // Also loads the game's effects, which the stand-in registers when MobEffects is first used.
        assertFalse(zombie.hasEffect(MobEffects.SLOWNESS));
        PowerTestGame.grant(player, "gaze", "{\"type\":\"fenvilia:raytrace_effects\",\"range\":6,"
                + "\"effects\":[{\"effect\":\"minecraft:slowness\",\"duration\":100,\"level\":3}]}");
        PowerTestGame.tick(player, 1);
        // JSON level 3 becomes amplifier 2, because the game's amplifier counts from 0.
        assertEquals(2, zombie.getEffect(MobEffects.SLOWNESS).getAmplifier());
        // The effect goes to the aimed mob, not to the holder.
        assertFalse(player.hasEffect(MobEffects.SLOWNESS));
        // Clearing the zombie's effects shows whether the ability fires again on later ticks.
        zombie.removeAllEffects();
        PowerTestGame.tick(player, 40);
        assertFalse(zombie.hasEffect(MobEffects.SLOWNESS), "tick_interval 0 is one-shot");
    }

    @Test
    void petOwnershipClaimsTheAimedPetOrOnlyMarksItInMarkMode() {
        ServerPlayer player = PowerTestGame.player();
        aimNorthSouth(player);
        Pet pet = new Pet(player);
        pet.setPos(0, 64, 2);
        player.level().addFreshEntity(pet);
        // In mark mode the ability tags the aimed pet for mark_duration ticks without taming it.
        PowerTestGame.grant(player, "mark", "{\"type\":\"fenvilia:pet_ownership\",\"mode\":\"mark\",\"mark_duration\":100}");
        PowerTestGame.tick(player, 1);
        assertFalse(pet.isTame());
        assertTrue(PetOwnershipAbility.markedBy(pet, player));
        // A second instance with the default mode is granted while the mark instance is still
        // there; its first enabled tick tames the pet for the holder.
        PowerTestGame.grant(player, "claim", "{\"type\":\"fenvilia:pet_ownership\"}");
        PowerTestGame.tick(player, 1);
        assertTrue(pet.isTame());
        assertSame(player, pet.getOwner());
        assertFalse(PetOwnershipAbility.markedBy(pet, player), "a claim clears the mark");
        // An unknown mode such as steal is refused when the power data is decoded.
        assertTrue(PowerTestGame.refuses(net.threetag.palladium.power.ability.Ability.CODEC,
                "{\"type\":\"fenvilia:pet_ownership\",\"mode\":\"steal\"}"));
    }
}

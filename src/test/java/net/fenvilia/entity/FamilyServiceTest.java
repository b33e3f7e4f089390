/*
 * Tests the /fenvilia family command. A request to a nearby player lapses after CONFIRM_TICKS, and
 * an answer in time spawns one Human child of both. The child starts a shared cooldown that
 * FamilyService.remainingTicks reports per parent. BreedingCooldowns.reset clears one adult's
 * cooldown, and AllyProtection stops a child from hurting the parents who own it. Each test starts
 * with two players two blocks apart.
 */
package net.fenvilia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.fenvilia.TestGame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** `/fenvilia family`: the request handshake, the child, the shared cooldown and what resets it. */
class FamilyServiceTest {
    /**
     * One command tree shared by every test, built from the registered commands.
     */
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = TestGame.commands();
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer ann, bob;
    /**
     * Each player's received chat lines, in order, so the tests can read the latest with getLast.
     */
    private final List<String> toAnn = new ArrayList<>(), toBob = new ArrayList<>();

    @BeforeEach
    void twoPlayers() {
        server = TestGame.server();
        level = server.overworld();
        ann = TestGame.player(server, "Ann", toAnn);
        bob = TestGame.player(server, "Bob", toBob);
        ann.setPos(0, 64, 0);
        bob.setPos(2, 64, 0);
    }

    /**
     * Runs the line as that player with no permissions, so the command must be open to ordinary
     * players. Returns the command's integer result: 1 here means success and 0 a refusal.
     */
    private int run(ServerPlayer player, String line) throws CommandSyntaxException {
        return DISPATCHER.execute(line, TestGame.source(player, PermissionSet.NO_PERMISSIONS));
    }

    /**
     * Collects every Human in the overworld, so a test can count the children spawned.
     */
    private List<Human> humans() {
        return StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(Human.class::isInstance).map(Human.class::cast).toList();
    }

    @Test
    void matchingRequestsMakeOneChildAndStartTheCooldownForBothParents() throws CommandSyntaxException {
        // The first request only notifies both sides and spawns nothing.
        assertEquals(1, run(ann, "fenvilia family Bob"));
        assertEquals("Request sent. Confirmation expires in 5 seconds.", toAnn.getLast());
        assertEquals("Ann requests a child. Confirm within 5 seconds: /fenvilia family Ann", toBob.getLast());
        assertTrue(humans().isEmpty());

        // Bob naming Ann while her request to him is pending counts as the confirmation.
        assertEquals(1, run(bob, "fenvilia family Ann"));
        List<Human> children = humans();
        assertEquals(1, children.size());
        Human child = children.getFirst();
        assertEquals("Child of Bob and Ann", child.getCustomName().getString());
        // A newborn starts at age 0 and lists both requesters as parents.
        assertEquals(0F, child.ageYears());
        assertTrue(child.isParent(ann) && child.isParent(bob));
        // No ticks have passed, so both parents show the full cooldown.
        assertEquals(FamilyService.COOLDOWN_TICKS, FamilyService.remainingTicks(ann, level));
        assertEquals(FamilyService.COOLDOWN_TICKS, FamilyService.remainingTicks(bob, level));

        // Asking again reports each parent's remaining time instead.
        assertEquals(0, run(ann, "fenvilia family Bob"));
        assertEquals(List.of("Your family cooldown: 200m 0s remaining.", "Bob's family cooldown: 200m 0s remaining."),
                toAnn.subList(toAnn.size() - 2, toAnn.size()));
        assertEquals(1, humans().size());
    }

    @Test
    void anUnansweredRequestExpiresAndDistantParentsAreRefused() throws CommandSyntaxException {
        run(ann, "fenvilia family Bob");
        // Advances the level by CONFIRM_TICKS ticks, so Ann's pending request lapses.
        for (int i = 0; i < FamilyService.CONFIRM_TICKS; i++) level.tick(() -> true);
        // Too late: Bob's answer becomes a new request of his own.
        assertEquals(1, run(bob, "fenvilia family Ann"));
        assertEquals("Request sent. Confirmation expires in 5 seconds.", toBob.getLast());
        assertTrue(humans().isEmpty());

        // Ten blocks apart is too far, and naming oneself is refused too. Neither spawns a child.
        bob.setPos(10, 64, 0);
        assertEquals(0, run(ann, "fenvilia family Bob"));
        assertTrue(toAnn.getLast().startsWith("Both parents must be nearby"), toAnn.getLast());
        assertEquals(0, run(ann, "fenvilia family Ann"));
        assertTrue(humans().isEmpty());
    }

    @Test
    void breedingResetClearsTheCooldownOnlyForAdults() throws CommandSyntaxException {
        run(ann, "fenvilia family Bob");
        run(bob, "fenvilia family Ann");
        Human child = humans().getFirst();
        // Resetting Ann clears only her cooldown; Bob still shows the full amount.
        assertTrue(BreedingCooldowns.reset(ann));
        assertEquals(0, FamilyService.remainingTicks(ann, level));
        assertEquals(FamilyService.COOLDOWN_TICKS, FamilyService.remainingTicks(bob, level));
        // The newborn is no adult: nothing is cleared, and it cannot be a parent yet.
        assertFalse(BreedingCooldowns.reset(child));
        assertFalse(FamilyService.eligible(child, level));
        // Advances the child by 10,000,000 ticks, which brings it to 18 years and full body scale.
        // Only then does reset succeed.
        child.advanceBiologicalTime(10_000_000);
        assertEquals(18F, child.ageYears());
        assertEquals(1F, child.bodyScale(), 1e-6);
        assertTrue(BreedingCooldowns.reset(child));
    }

    @Test
    void aChildNeverHurtsTheParentThatOwnsIt() throws CommandSyntaxException {
        run(ann, "fenvilia family Bob");
        run(bob, "fenvilia family Ann");
        Human child = humans().getFirst();
        DamageSource byChild = child.damageSources().mobAttack(child);
        // The event bus is posted directly, so the check rests on the registered damage handler,
        // not on a real attack.
        LivingIncomingDamageEvent onOwner = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(bob, byChild, 4));
        assertTrue(onOwner.isCanceled());
        // Both parents count as its owners; a player's own blows are never blocked.
        assertTrue(AllyProtection.protects(child, ann));
        assertFalse(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(child,
                ann.damageSources().playerAttack(ann), 4)).isCanceled());
        // An entity does not protect itself, so protects(child, child) is false.
        assertFalse(AllyProtection.protects(child, child));
    }
}

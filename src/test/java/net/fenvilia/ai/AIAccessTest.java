/*
 * Tests who may use an AI chip, and how its identity is encoded. The chip helper puts an identity
 * and an owner on an ai_chip stack. AIAccess.allowed, grant, revoke and members all take the level
 * and the chip, and grant and revoke report every outcome as a message string. The codec test
 * fills one JSON template with a kind field, a roles field or neither.
 */
package net.fenvilia.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fenvilia.TestGame;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Who may use an AI chip, and the identity it carries. */
class AIAccessTest {
    /**
     * Both the identity and the owner component are set, because the second test shows that a chip
     * with only an owner allows nobody.
     */
    private static ItemStack chip(UUID owner) {
        ItemStack chip = new ItemStack(DevelopmentCosts.item("ai_chip"));
        chip.set(AIComponents.IDENTITY.get(), new AIIdentity.Draft("Ada", AIIdentity.Kind.UTILITY, 0x33AAFF,
                AIIdentity.Appearance.ABSTRACT, "", AIIdentity.DEFAULT_SKIN, false, AIIdentity.Personality.FRIENDLY).create());
        chip.set(AIComponents.OWNER.get(), owner);
        return chip;
    }

    @Test
    void onlyTheOwnerGrantsAndRevokesAccessToSeenPlayers() {
        var server = TestGame.server();
        var level = server.overworld();
        var owner = TestGame.player(server, "Owner", new ArrayList<>());
        var friend = TestGame.player(server, "Friend", new ArrayList<>());
        ItemStack chip = chip(owner.getUUID());
        // The owner has access without being on the list.
        assertTrue(AIAccess.allowed(level, chip, owner.getUUID()));
        assertFalse(AIAccess.allowed(level, chip, friend.getUUID()));

        // A non-owner is refused before the name is looked at.
        assertEquals("Only the owner can change access.", AIAccess.grant(level, chip, friend.getUUID(), "Friend"));
        // A name containing a space is refused before any player lookup.
        assertEquals("Enter a player name.", AIAccess.grant(level, chip, owner.getUUID(), "no spaces"));
        // A name that no online or earlier seen player has is refused.
        assertEquals("Player must be online or previously seen since AI setup.", AIAccess.grant(level, chip, owner.getUUID(), "Stranger"));
        // Lower-case "owner" still finds Owner, so names match without regard to case.
        assertEquals("The owner already has access.", AIAccess.grant(level, chip, owner.getUUID(), "owner"));
        // Granting by a lower-case name stores the player's own name, which is "Friend" in the
        // members list below.
        assertEquals("Access granted.", AIAccess.grant(level, chip, owner.getUUID(), "friend"));
        assertEquals("Player already has access.", AIAccess.grant(level, chip, owner.getUUID(), "Friend"));
        assertTrue(AIAccess.allowed(level, chip, friend.getUUID()));
        assertEquals(List.of(new AIAccess.Member(friend.getUUID().toString(), "Friend")), AIAccess.members(level, chip));

        // Revoke takes the member's UUID string, not a name, and checks the owner first.
        assertEquals("Only the owner can change access.", AIAccess.revoke(level, chip, friend.getUUID(), friend.getUUID().toString()));
        assertEquals("Access revoked.", AIAccess.revoke(level, chip, owner.getUUID(), friend.getUUID().toString()));
        // Revoking again finds nothing to remove, so a repeat is reported rather than ignored.
        assertEquals("Player is not on the list.", AIAccess.revoke(level, chip, owner.getUUID(), friend.getUUID().toString()));
        assertFalse(AIAccess.allowed(level, chip, friend.getUUID()));
    }

    @Test
    void aChipWithoutOwnerOrIdentityGrantsNobody() {
        var server = TestGame.server();
        var owner = TestGame.player(server, "Owner", new ArrayList<>());
        // A chip with an owner but no identity component.
        ItemStack blank = new ItemStack(DevelopmentCosts.item("ai_chip"));
        blank.set(AIComponents.OWNER.get(), owner.getUUID());
        assertFalse(AIAccess.allowed(server.overworld(), blank, owner.getUUID()));
        // Even the real owner gets the non-owner message here, so grant fails on a chip without an
        // identity before it reaches the name checks.
        assertEquals("Only the owner can change access.", AIAccess.grant(server.overworld(), blank, owner.getUUID(), "Owner"));
    }

    /** Whether reading the core fails, as an error result or as the identity's own refusal. */
    private static boolean refused(String json) {
        try {
            // The exception is caught as well, because some bad cores throw while the identity is
            // built instead of returning an error result.
            return AIIdentity.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).isError();
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    @Test
    void identityCodecReadsLegacySingleKindCoresAndRefusesCoresWithoutRoles() {
        // The %s slot sits just before color, so each formatted call adds a kind or roles field,
        // with its trailing comma, or nothing.
        String core = "{\"id\":\"" + new UUID(1, 2) + "\",\"name\":\"Ada\",%s\"color\":255,\"appearance\":\"ABSTRACT\","
                + "\"skin_name\":\"\",\"skin_texture\":\"" + AIIdentity.DEFAULT_SKIN + "\",\"slim\":false,\"personality\":\"DIRECT\"}";
        AIIdentity legacy = AIIdentity.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(core.formatted("\"kind\":\"GENERALIST\","))).getOrThrow();
        // The legacy GENERALIST kind reads as all four roles.
        assertEquals(EnumSet.of(AIIdentity.Kind.UTILITY, AIIdentity.Kind.TECHNICIAN, AIIdentity.Kind.TACTICAL, AIIdentity.Kind.EXPLORER), legacy.roles());
        var saved = AIIdentity.CODEC.encodeStart(JsonOps.INSTANCE, legacy).getOrThrow().getAsJsonObject();
        // Encoding writes roles only, so a saved legacy core no longer carries kind but still
        // parses back to an equal identity.
        assertFalse(saved.has("kind"));
        assertEquals(legacy, AIIdentity.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow());
        // A core with neither kind nor roles is refused.
        assertTrue(refused(core.formatted("")));
        // A name with a leading space is refused even with valid roles.
        assertTrue(refused(core.formatted("\"roles\":[\"TACTICAL\"],").replace("\"name\":\"Ada\"", "\"name\":\" Ada\"")));
        assertEquals(Set.of(AIIdentity.Kind.TACTICAL), AIIdentity.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString(core.formatted("\"roles\":[\"TACTICAL\"],"))).getOrThrow().roles());
    }
}

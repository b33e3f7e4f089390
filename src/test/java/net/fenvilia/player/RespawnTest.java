/*
 * Tests a death and a respawn through the server's player list, which makes a new ServerPlayer. It
 * checks what moves over to the new player: tags, attachments copied on death, the death penalty
 * on maximum stamina for a player given genetic powers, and an implant's power granted again on
 * joining.
 */
package net.fenvilia.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import java.util.ArrayList;

import net.fenvilia.TestGame;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.registry.ContentRegistry;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.threetag.palladium.power.PowerUtil;
import org.junit.jupiter.api.Test;

/** A player who dies and respawns as a new player, as the game does it. */
class RespawnTest {
    @Test
    void aSuperhumanWhoDiesRespawnsWithTheDeathPenalty() {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = TestGame.player(server, "Superhuman", new ArrayList<>());
        // After giving genetic powers, the player carries the fenvilia.superhuman tag, and the
        // respawn must keep it.
        GeneticPowers.give(player);
        // Maximum stamina is set to 1000 so the penalty can be seen as a lower value after
        // respawn.
        PlayerAttachments.set(player, "fenvilia:stamina/max", 1000);

        player.kill(player.level());
        ServerPlayer respawned = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);

        assertTrue(respawned.entityTags().contains("fenvilia.superhuman"));
        int maximum = PlayerAttachments.get(respawned, "fenvilia:stamina/max");
        assertTrue(maximum < 1000, "a lower maximum stamina after respawn: " + maximum);
    }

    @Test
    void aKilledPlayerRespawnsWithItsKeptDataAndItsImplantRestored() {
        MinecraftServer server = TestGame.server();
        Identifier eye = Identifier.fromNamespaceAndPath("respawntest", "eye");
        // Registers an integer attachment that is copied on death, then an implant tied to it. The
        // implant links a stick item to the fenvilia:attributes power.
        NeoForgeRegistries.ATTACHMENT_TYPES.register(eye, AttachmentType.builder(() -> 0).serialize(Codec.INT.fieldOf("value")).copyOnDeath().build());
        FenviliaRegistries.IMPLANTS.registerAddon("respawntest", 1, new RegistryEntries.Implant("respawntest:eye", "Eye",
                "minecraft:stick", "fenvilia:attributes", eye.toString(), ContentRegistry.addonId("respawntest", 1), ""));
        ServerPlayer player = TestGame.player(server, "Mortal", new ArrayList<>());
        PlayerAttachments.set(player, "fenvilia:stamina/max", 250);
        // Setting the eye attachment to 1 gives the player the implant, without giving the power
        // directly.
        PlayerAttachments.set(player, "respawntest:eye", 1);
        player.addTag("marked");

        player.kill(player.level());
        assertTrue(player.isDeadOrDying());
        ServerPlayer respawned = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);

        // The respawned player is a different object. The old one is removed, and the player list
        // maps the UUID to the new one.
        assertNotSame(player, respawned);
        assertTrue(player.isRemoved());
        assertSame(respawned, server.getPlayerList().getPlayer(player.getUUID()));
        assertSame(respawned, respawned.level().getEntity(respawned.getUUID()), "the new player joins the level");
        assertEquals(250, (Integer) PlayerAttachments.get(respawned, "fenvilia:stamina/max"), "kept on death");
        assertTrue(respawned.entityTags().contains("marked"));
        // The dead player never held the power; only the respawned player gains it.
        assertFalse(PowerUtil.hasPower(player, Identifier.parse("fenvilia:attributes")));
        assertTrue(PowerUtil.hasPower(respawned, Identifier.parse("fenvilia:attributes")), "the implant's power is restored on joining");
    }
}

/*
 * Checks the bundled content registries against the game's own registries, then drives a serum of
 * each handler through SerumService on test players. The first test runs
 * FenviliaRegistries.initialize and walks the serum, cybernetic, implant, restraint, colour,
 * material, research-game, gene, clairvoyance and cyberpsychosis entries. For each, it asserts
 * that every item, mob effect, attachment type, slot or material it names resolves. The second
 * test loads power data and seeds a subject player's attachments. It then injects serums in a
 * fixed order, since several assertions rely on the tag or effect an earlier injection left. Both
 * tests take their server and players from TestGame.
 */
package net.fenvilia.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.fenvilia.TestGame;
import net.fenvilia.cybernetics.psychosis.EpisodeProgram;
import net.fenvilia.genetics.BloodSample;
import net.fenvilia.genetics.GeneticTrait;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.SerumService;
import net.fenvilia.power.ability.LimbLossAbility;
import net.fenvilia.research.GeneticResearch;
import net.fenvilia.research.ResearchInstrumentMenu;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

import org.junit.jupiter.api.Test;

/** The bundled content registries: what their entries name exists, and a serum of each handler does its work. */
class ContentRegistriesTest {
    /**
     * Identifier.parse throws on a malformed id, so a badly formed name fails the test as surely
     * as an unregistered one; the message carries the id.
     */
    private static void item(String id) {
        assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.parse(id)), "item " + id);
    }

    /**
     * The lookup goes through NeoForge's attachment type registry, and a null result means the
     * name is not registered.
     */
    private static void attachment(String id) {
        assertNotNull(NeoForgeRegistries.ATTACHMENT_TYPES.getValue(Identifier.parse(id)), "attachment " + id);
    }

    /**
     * Each entry's effect() string must be a mob effect registry key; an empty list passes with
     * nothing checked.
     */
    private static void effects(List<SerumBehavior.Effect> effects) {
        effects.forEach(e -> assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(Identifier.parse(e.effect())), "effect " + e.effect()));
    }

    @Test
    void everyEntryNamesItemsEffectsAttachmentsAndSlotsThatExist() {
        // The player is made before the registries are read because the test later needs its
        // installed cybernetics and its registryAccess for compiling episodes.
        var player = TestGame.player(TestGame.server(), "Inspector", new ArrayList<>());
        // The registries are read only after initialize has run.
        FenviliaRegistries.initialize();
        for (var serum : FenviliaRegistries.SERUMS.entries().values()) {
            // The vial, replacement, reagent and sample ids are optional, so null or empty ones
            // are filtered out and only the present ones must exist.
            Stream.of(serum.item(), serum.vialItem(), serum.replacementItem(), serum.research().reagent(), serum.behavior().sampleItem())
                    .filter(id -> id != null && !id.isEmpty()).forEach(ContentRegistriesTest::item);
            // Research piece source items get no empty-id filter, so every piece must name a real
            // item.
            serum.research().pieces().forEach(piece -> item(piece.sourceItem()));
            effects(serum.behavior().effects());
            effects(serum.behavior().stressEffects());
            effects(serum.behavior().empoweredEffects());
        }
        // Each cybernetic slot must be backed by a registered attachment type.
        FenviliaRegistries.CYBERNETIC_SLOTS.entries().values().forEach(slot -> attachment(slot.attachment()));
        for (var part : FenviliaRegistries.CYBERNETICS.entries().values()) {
            item(part.item());
            // A part's slot names must be keys of CYBERNETIC_SLOTS; the failure message is the
            // slot name.
            part.slots().forEach(slot -> assertTrue(FenviliaRegistries.CYBERNETIC_SLOTS.get(slot).isPresent(), slot));
        }
        // The slots the code reads by name: the AI chip, the octant, and each limb.
        assertEquals(List.of(), RegistryPlayerData.installedCybernetics(player));
        // LimbLossAbility.PARTS supplies the limb names, so adding a limb there also requires a
        // slot of that name.
        Stream.concat(Stream.of("ai", "spine"), LimbLossAbility.PARTS.stream())
                .forEach(slot -> assertTrue(FenviliaRegistries.CYBERNETIC_SLOTS.get(slot).isPresent(), slot));
        // Each implant needs both its item and its attachment.
        for (var implant : FenviliaRegistries.IMPLANTS.entries().values()) {
            item(implant.item());
            attachment(implant.attachment());
        }
        // Devices come from RestraintRegistry rather than FenviliaRegistries, and each must
        // resolve an attachment for all four roles: status, set, code and damage.
        for (var device : RestraintRegistry.DEVICES.entries().values()) {
            item(device.item());
            List.of("status", "set", "code", "damage").forEach(role -> attachment(device.attachment(role)));
        }
        FenviliaRegistries.COLORS.entries().values().forEach(color -> item(color.item()));
        FenviliaRegistries.COLOR_TARGETS.entries().values().forEach(target -> attachment(target.attachment()));
        // Material inputs and products are maps keyed by item id, so only their keys are checked
        // as items.
        for (var material : FenviliaRegistries.MATERIALS.entries().values()) {
            attachment(material.attachment());
            material.inputs().keySet().forEach(ContentRegistriesTest::item);
            material.products().keySet().forEach(ContentRegistriesTest::item);
        }
        // An entity source may leave cybernetic null; otherwise it must name a registered
        // cybernetic, and every yield key must be a material id.
        for (var source : FenviliaRegistries.MATERIAL_ENTITY_SOURCES.entries().values()) {
            assertTrue(source.cybernetic() == null || FenviliaRegistries.CYBERNETICS.byId(source.cybernetic()).isPresent());
            source.yields().keySet().forEach(material -> assertTrue(FenviliaRegistries.MATERIALS.byId(material).isPresent(), material));
        }
        // Each puzzle instrument has its game; the beacon holder (kind 2) plays none.
        IntStream.of(0, 1, 3, 4, 5, 6, 7, 8).forEach(kind -> assertEquals("fenvilia:" + ResearchInstrumentMenu.id(kind),
                FenviliaRegistries.RESEARCH_GAMES.get(ResearchInstrumentMenu.id(kind)).orElseThrow().instrument()));
        // The evidence collector looks up a study for every gene it observes.
        Stream.of(GeneticTrait.values()).filter(t -> !t.power() && t != GeneticTrait.MAIN_COLOR)
                .forEach(trait -> assertNotNull(GeneticResearch.definition(trait), trait.name()));
        // Both the "player" and "structure" clairvoyance entries must be present.
        assertTrue(FenviliaRegistries.CLAIRVOYANCE.byId("player").isPresent() && FenviliaRegistries.CLAIRVOYANCE.byId("structure").isPresent());
        // The compiled program is discarded; the check is only that compile returns without
        // throwing for every episode under the player's registry access.
        FenviliaRegistries.CYBERPSYCHOSIS.entries().values().forEach(episode -> EpisodeProgram.compile(episode, player.registryAccess()));
    }

    /** The serum of the given handler. */
    private static RegistryEntries.Serum serum(String handler) {
        // When several serums share a handler, the first in the registry's iteration order is
        // used; when none does, the AssertionError names the handler.
        return FenviliaRegistries.SERUMS.entries().values().stream().filter(s -> s.behavior().handler().equals(handler)).findFirst().orElseThrow(() -> new AssertionError(handler));
    }

    /**
     * The stack holds one of the item looked up by id.
     */
    private static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
    }

    /** Injects the handler's serum from the doctor's hand into the subject, with the roll of a first-band success. */
    private static void inject(ServerPlayer doctor, LivingEntity subject, String handler) {
        // The main hand is overwritten on every call, so whatever an earlier injection left there
        // is discarded.
        doctor.setItemInHand(InteractionHand.MAIN_HAND, stack(serum(handler).item()));
        SerumService.apply(doctor, subject, serum(handler), 0.0);
    }

    @Test
    void aSerumOfEachHandlerHasItsEffect() throws Exception {
        // Both players share this server, so the doctor and subject are in the same game.
        var server = TestGame.server();
        // The powers these serums reach, as the game's data holds them.
        net.fenvilia.power.PowerTestGame.data();
        // Each player gets its own message list, which neither test reads here.
        var doctor = TestGame.player(server, "Doctor", new ArrayList<>());
        var subject = TestGame.player(server, "Subject", new ArrayList<>());
        // A player who has logged in before (the first login's rolls need the launcher's game rules).
        PlayerAttachments.set(subject, "fenvilia:player/initialized", true);
        // Maximum stamina starts at 100 so the titan serum's cut can be checked as exactly 95
        // below.
        PlayerAttachments.set(subject, "fenvilia:stamina/max", 100);
        // All four development values start at 0.0F so the grow serum's increase reads as exactly
        // 0.05.
        for (String group : List.of("offense", "defense", "speed", "agility")) PlayerAttachments.set(subject, "fenvilia:" + group + "/development", 0.0F);

        // Grow raises offense development from 0 to 0.05, within 1e-6.
        inject(doctor, subject, "grow");
        assertEquals(0.05F, (Float) PlayerAttachments.get(subject, "fenvilia:offense/development"), 1e-6);
        // The fenvilia serum tags the subject superhuman and sets its serum effect attachment to
        // 1.
        inject(doctor, subject, "fenvilia");
        assertTrue(subject.entityTags().contains("fenvilia.superhuman"));
        assertEquals(1, (Integer) PlayerAttachments.get(subject, "fenvilia:serum/effect"));
        // Here the subject is still superhuman, which is why STRENGTH is expected.
        inject(doctor, subject, "temporalis");
        assertTrue(subject.hasEffect(MobEffects.STRENGTH), "a superhuman gets the empowered effects");
        // Debilis removes the superhuman tag, so the next temporalis injection takes the
        // non-superhuman path.
        inject(doctor, subject, "debilis");
        assertFalse(subject.entityTags().contains("fenvilia.superhuman"));
        inject(doctor, subject, "temporalis");
        assertTrue(subject.hasEffect(SerumEffects.TEMPORALIS));
        // The perfected serum must restore the tag and end the Temporalis effect gained just
        // before.
        inject(doctor, subject, "perfect_fenvilia");
        assertTrue(subject.entityTags().contains("fenvilia.superhuman"));
        assertFalse(subject.hasEffect(SerumEffects.TEMPORALIS), "the perfected serum ends Temporalis");
        subject.removeEffect(SerumEffects.CELLULAR_STRESS);
        // Titan gives the TITAN effect and lowers maximum stamina from 100 to 95.
        inject(doctor, subject, "titan");
        assertTrue(subject.hasEffect(SerumEffects.TITAN));
        assertEquals(95, (Integer) PlayerAttachments.get(subject, "fenvilia:stamina/max"));
        // The handler literally named "effects" is expected to give RECUPERATIO.
        inject(doctor, subject, "effects");
        assertTrue(subject.hasEffect(SerumEffects.RECUPERATIO));
        inject(doctor, subject, "regenerate");
        assertTrue(subject.hasEffect(MobEffects.REGENERATION));

        // An empty syringe draws a sample that names its donor; foreign blood poisons.
        var donor = EntityType.ARMOR_STAND.create(server.overworld(), EntitySpawnReason.COMMAND);
        // The armor stand must be in the world before blood is drawn from it.
        server.overworld().addFreshEntity(donor);
        // The extract_blood serum's item is the empty syringe.
        doctor.setItemInHand(InteractionHand.MAIN_HAND, stack(serum("extract_blood").item()));
        assertTrue(SerumService.inject(doctor, donor));
        // The sample is read from the main hand after inject, because drawing blood replaces the
        // held syringe.
        ItemStack sample = doctor.getMainHandItem();
        // The filled syringe is the item of the "blood" serum.
        assertEquals(serum("blood").item(), BuiltInRegistries.ITEM.getKey(sample.getItem()).toString());
        // The sample records the donor's entity type id.
        assertEquals("minecraft:armor_stand", BloodSample.sourceType(sample));
        // The doctor injects the armor stand's blood into himself, which is foreign blood, so
        // poison follows.
        assertTrue(SerumService.inject(doctor, doctor));
        assertTrue(doctor.hasEffect(MobEffects.POISON));
        // Injecting the sample leaves the blood serum's replacement item in hand.
        assertEquals(serum("blood").replacementItem(), BuiltInRegistries.ITEM.getKey(doctor.getMainHandItem().getItem()).toString());
    }
}

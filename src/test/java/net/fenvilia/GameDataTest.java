/*
 * Checks the damage types and tags that the shared TestGame server loads against how the mod's
 * code reads them. The first test resolves every id in LOOKED_UP in the damage type registry. The
 * second deals sonic breath damage to a zombie and inspects the DamageSource that a
 * LivingDamageEvent.Post listener records. The third asks ElectricalInfrastructure whether two
 * block states conduct.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.fenvilia.power.DamageTypeNames;
import net.fenvilia.power.ability.combat.BreathAbility;
import net.fenvilia.power.electrokinesis.ElectricalInfrastructure;
import net.fenvilia.registry.PalladiumMaterials;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** The game data that the code reads by id, as the server loads it at start: damage types and tags. */
class GameDataTest {
    /** Every damage type that the code looks up with getOrThrow, which crashes on a missing one. */
    private static final List<String> LOOKED_UP = List.of("frost", "piercing", "fenvilia", "debilis", "solar", "crushing", "sonic",
            "fire", "fire_enhanced", "water", "sunlight", "laser", "cell_destruction", "kinetic_collision", "lightning", "energy",
            "thrown_item", "bullet", "penetrating_bullet", "bullet_blast", "minecraft:explosion", "minecraft:player_explosion");

    @Test
    void everyDamageTypeTheCodeLooksUpIsRegisteredAtStart() {
        // lookupOrThrow fails the test at once if the damage type registry itself is missing.
        var types = TestGame.server().overworld().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        for (String id : LOOKED_UP) {
            // A bare id gets the fenvilia namespace, so "fire" is looked up as fenvilia:fire, not
            // the vanilla type; an id with a colon, such as minecraft:explosion, is parsed as it
            // stands.
            var key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse(id.contains(":") ? id : "fenvilia:" + id));
            // The id is the failure message, so a missing type is named in the report.
            assertDoesNotThrow(() -> types.getOrThrow(key), id);
        }
    }

    @Test
    void modDamageHurtsAMobWithItsOwnTypeThatItsTagsKnow() {
        ServerLevel level = TestGame.server().overworld();
        ServerPlayer player = TestGame.player(level.getServer(), "Breather", new ArrayList<>());
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        level.addFreshEntity(zombie);
        List<DamageSource> hits = new ArrayList<>();
        // The listener keeps only hits on this zombie, so damage to any other entity in the shared
        // server is not counted.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post event) -> { if (event.getEntity() == zombie) hits.add(event.getSource()); });
        float health = zombie.getHealth();
        BreathAbility.damage(level, player, zombie, 4F, "sonic");
        // The full 4 must come off, e.g. 20 to 16, within 1e-4 for float rounding, so nothing
        // reduced the breath damage.
        assertEquals(health - 4F, zombie.getHealth(), 1e-4);
        assertEquals(1, hits.size());
        // The hit must have the sonic damage type key, not a generic source.
        assertTrue(hits.getFirst().is(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:sonic"))));
        // The same source must also be in the fenvilia:sonic tag, which is a separate tag of the
        // same id.
        assertTrue(hits.getFirst().is(TagKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:sonic"))));
        // Energy damage counts as electrical through the fenvilia:electricity tag alone, not by its name.
        var energy = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:energy")));
        // A source built directly on the energy type counts as electrical.
        assertTrue(DamageTypeNames.electrical(new DamageSource(energy)));
        // The sonic hit must not count as electrical.
        assertFalse(DamageTypeNames.electrical(hits.getFirst()));
    }

    @Test
    void blockTagsAnswerTheModsChecks() {
        TestGame.boot();
        // TestGame.boot() runs first so that PalladiumMaterials.BLOCK can be read; the palladium
        // block must conduct and obsidian must not.
        assertTrue(ElectricalInfrastructure.conductor(PalladiumMaterials.BLOCK.get().defaultBlockState()));
        assertFalse(ElectricalInfrastructure.conductor(Blocks.OBSIDIAN.defaultBlockState()));
    }
}

/*
 * Tests the black hole field without ticking it: an entity given the space-time teleportation
 * power is immune while a plain one is not, and a field made by an owner in the level is valid
 * until closed.
 */
package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.fenvilia.TestGame;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import org.junit.jupiter.api.Test;

class BlackHoleFieldTest {
    // tick() is left out: it reads the mod's ability_destruction game rule, whose registry
    // cannot be filled outside the launcher (Fenvilia's float game-rule type).

    @Test
    void spaceTimeWieldersAreImmuneAndAClosedFieldIsInvalid() {
        var level = TestGame.server().overworld();
        ArmorStand plain = new ArmorStand(level, 0, 64, 0), peer = new ArmorStand(level, 1, 64, 0);
        // The power instance is added straight to the stand's power handler, with no ability
        // ticking involved.
        PowerUtil.getPowerHandler(peer).addPowerInstance(new PowerInstance(peer, SpaceTimeTeleportation.POWER, null, Map.of()));
        assertFalse(BlackHoleField.immune(plain));
        assertTrue(BlackHoleField.immune(peer));
        Zombie owner = new Zombie(EntityType.ZOMBIE, level);
        // The owner is added to the level before the field is built around it.
        level.addFreshEntity(owner);
        BlackHoleField field = new BlackHoleField(owner, new Vec3(0.5, 100, 0.5));
        assertTrue(field.valid());
        field.close();
        // Once closed, the field reports itself invalid.
        assertFalse(field.valid());
    }
}

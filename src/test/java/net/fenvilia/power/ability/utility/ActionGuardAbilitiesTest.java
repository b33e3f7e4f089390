/*
 * Checks that three ability types veto actions by how they answer NeoForge events posted straight
 * to the event bus. A granted ability takes effect only after PowerTestGame.tick has run once, so
 * each test posts its event either on both sides of that first tick or only after it.
 * prevent_actions is checked against item right-clicks and incoming damage. prevent_ability_input
 * is checked through StasisControl.abilityInputBlocked, and mob_detection through target-change
 * events. Each test builds its own player with PowerTestGame.player.
 */
package net.fenvilia.power.ability.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.StasisControl;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

/** Abilities that veto what the holder or others may do: prevent_actions, prevent_ability_input, mob_detection. */
class ActionGuardAbilitiesTest {
    @Test
    void preventActionsBlocksItemUseAndDirectMeleeOnlyWhileEnabled() {
        ServerPlayer player = PowerTestGame.player();
        Zombie victim = new Zombie(EntityType.ZOMBIE, player.level());
        PowerTestGame.grant(player, "bound", "{\"type\":\"fenvilia:prevent_actions\"}");
        // The ability was granted but has not ticked yet, so it is not enabled and the right-click
        // goes through uncancelled.
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled());
        PowerTestGame.tick(player, 1);
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled());
        // Damage whose source is the holder's own player attack is cancelled once the ability is
        // enabled.
        assertTrue(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(victim, player.damageSources().playerAttack(player), 4F)).isCanceled());
        // A generic source against the same victim passes, so only the holder's direct melee is
        // vetoed, not all damage to the victim.
        assertFalse(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(victim, player.damageSources().generic(), 4F)).isCanceled());
    }

    @Test
    void preventAbilityInputLetsOnlyTheListedAbilitiesThrough() {
        ServerPlayer player = PowerTestGame.player();
        // free and other are both granted as plain prevent_actions instances; they exist only to
        // be asked about.
        AbilityInstance<?> free = PowerTestGame.grant(player, "free", "{\"type\":\"fenvilia:prevent_actions\"}").getAbilities().get("free");
        // other sits under power test:other with key other, so it matches no entry in the gag's
        // allowed_abilities list, which pairs a power id with a key after '#'.
        AbilityInstance<?> other = PowerTestGame.grant(player, Identifier.fromNamespaceAndPath("test", "other"), "other",
                "{\"type\":\"fenvilia:prevent_actions\"}").getAbilities().get("other");
        PowerTestGame.grant(player, "gag", "{\"type\":\"fenvilia:prevent_ability_input\",\"allowed_abilities\":[\"test:free#free\"]}");
        // Before the first tick the gag is not enabled, so even an unlisted ability's input is
        // still let through.
        assertFalse(StasisControl.abilityInputBlocked(player, other));
        PowerTestGame.tick(player, 1);
        assertFalse(StasisControl.abilityInputBlocked(player, free));
        assertTrue(StasisControl.abilityInputBlocked(player, other));
    }

    @Test
    void mobDetectionStopsMobsInRangeFromTargetingTheHolder() {
        ServerPlayer player = PowerTestGame.player();
        // The holder is placed at the origin so that mob distances are plain x offsets.
        player.setPos(0, 64, 0);
        Zombie near = new Zombie(EntityType.ZOMBIE, player.level());
        near.setPos(5, 64, 0);
        Zombie far = new Zombie(EntityType.ZOMBIE, player.level());
        far.setPos(20, 64, 0);
        // With range 10, the zombie at x 5 is inside the range and the one at x 20 is outside it.
        PowerTestGame.grant(player, "hidden", "{\"type\":\"fenvilia:mob_detection\",\"range\":10}");
        PowerTestGame.tick(player, 1);
        // A vetoed target change leaves the new target null; the far zombie keeps the player as
        // its target.
        assertNull(NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(near, player)).getNewAboutToBeSetTarget());
        assertSame(player, NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(far, player)).getNewAboutToBeSetTarget());
    }
}

/*
 * Checks that multi_jump with max_jumps 2 makes an extra jump, and runs its on_jump actions, once
 * for each jump-key press made in the air, up to two. The ability key is held down for the whole
 * test, and jump presses come through the player's last client input.
 */
package net.fenvilia.power.ability.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.Test;

/** fenvilia:multi_jump (MultiJumpActionsAbility) runs its on_jump actions for each extra jump the jump key makes in the air, and only then. */
class MultiJumpActionsAbilityTest {
    private static final String HELD = ",\"state\":{\"enabling\":{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\",\"conditions\":[]}}}";

    @Test
    void actionsRunOncePerExtraJumpUntilTheAllowanceIsSpent() {
        ServerPlayer player = PowerTestGame.player();
        // Paper given a max damage of 100 is worn on the feet, so hurt_equipment has a damageable
        // item to wear down.
        ItemStack boots = new ItemStack(Items.PAPER);
        boots.set(DataComponents.MAX_DAMAGE, 100);
        player.setItemSlot(EquipmentSlot.FEET, boots);
        AbilityInstance<?> jump = PowerTestGame.grant(player, "jump", "{\"type\":\"fenvilia:multi_jump\",\"max_jumps\":2,\"jump_velocity\":0.6,"
                + "\"on_jump\":[{\"type\":\"fenvilia:hurt_equipment\",\"slots\":[\"feet\"],\"amount\":3}]" + HELD).getAbilities().get("jump");
        KeyBindEnablingHandler key = (KeyBindEnablingHandler) jump.getAbility().getStateManager().getEnablingHandler();
        // The player is off the ground from the start, so each press counts as an air jump.
        player.setOnGround(false);
        key.onKeyPressed(player, jump);
        PowerTestGame.tick(player, 1);
        for (int press = 0; press < 3; press++) {
            // Each round starts falling at -0.3, so a jump shows as y set to 0.6 and a refused
            // jump leaves -0.3.
            player.setDeltaMovement(0, -0.3, 0);
            // The fifth Input flag, jump, is set and held for two ticks, then released for one, so
            // a single press spans several ticks.
            player.setLastClientInput(new Input(false, false, false, false, true, false, false));
            PowerTestGame.tick(player, 2);
            player.setLastClientInput(Input.EMPTY);
            PowerTestGame.tick(player, 1);
            // Presses 0 and 1 jump; press 2 finds the allowance of 2 spent. Each run costs 3
            // durability, so the total is 6.
            assertEquals(press < 2 ? 0.6 : -0.3, player.getDeltaMovement().y, 1e-6, "press " + press);
        }
        assertEquals(6, boots.getDamageValue(), "two extra jumps, two runs; holding the key repeats nothing");
    }
}

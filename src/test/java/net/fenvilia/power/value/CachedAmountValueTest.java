/*
 * Grants a movement_lock ability named flight, stores an amount on it, and reads that amount
 * through a cached_amount value in the ability's context.
 */
package net.fenvilia.power.value;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

/** cached_amount reads an ability's cached attribute amount, less 10 under an enabled flight-penalty weakness. */
class CachedAmountValueTest {
    @Test
    void flightPenaltyWeaknessTakesTenButNeverBelowZero() {
        ServerPlayer player = PowerTestGame.player();
        AbilityInstance<?> holder = PowerTestGame.grant(player, "flight", "{\"type\":\"fenvilia:movement_lock\"}").getAbilities().get("flight");
        holder.set(FenviliaAbilities.AMOUNT.get(), 15.0D);
        Value value = PowerTestGame.decode(Value.CODEC, "{\"type\":\"fenvilia:cached_amount\",\"ability\":\"flight\"}");
        DataContext context = DataContext.forAbility(player, holder);
        assertEquals(15.0D, value.get(context));
        PowerTestGame.grant(player, "weak", "{\"type\":\"fenvilia:weakness\",\"operation\":\"flight_penalty\"}");
        // The value is read only after one player tick following the grant of flight_penalty.
        PowerTestGame.tick(player, 1);
        // 15 minus 10 gives 5.
        assertEquals(5.0D, value.get(context));
        holder.set(FenviliaAbilities.AMOUNT.get(), 8.0D);
        // 8 minus 10 stops at 0.
        assertEquals(0.0D, value.get(context));
        // An ability name the player does not hold reads as 0.
        assertEquals(0.0D, PowerTestGame.decode(Value.CODEC, "{\"type\":\"fenvilia:cached_amount\",\"ability\":\"missing\"}").get(context));
    }
}

/*
 * Decodes attachment_product values from JSON and evaluates them on a player holding one int and
 * one float attachment.
 */
package net.fenvilia.power.value;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;
import org.junit.jupiter.api.Test;

/** attachment_product multiplies numeric attachments of any number type by its factor. */
class AttachmentProductValueTest {
    @Test
    void multipliesMixedNumberAttachmentsAndANonNumberGivesZero() {
        ServerPlayer player = PowerTestGame.player();
        PlayerAttachments.set(player, "fenvilia:heavy_thigh_open", 3);
        PlayerAttachments.set(player, "fenvilia:exosuit_laser_sweep_yaw", 0.5F);
        Value product = PowerTestGame.decode(Value.CODEC, "{\"type\":\"fenvilia:attachment_product\",\"factor\":2,"
                + "\"attachments\":[\"fenvilia:heavy_thigh_open\",\"fenvilia:exosuit_laser_sweep_yaw\"]}");
        // 3 (an int) times 0.5 (a float) times the factor 2 gives 3.0, so mixed number types
        // combine.
        assertEquals(3.0D, product.get(DataContext.forEntity(player)));
        Value withState = PowerTestGame.decode(Value.CODEC, "{\"type\":\"fenvilia:attachment_product\","
                + "\"attachments\":[\"fenvilia:heavy_thigh_open\",\"fenvilia:adaptation/state\"]}");
        // adaptation/state is not a number, so the whole product reads as 0.
        assertEquals(0.0D, withState.get(DataContext.forEntity(player)));
    }
}

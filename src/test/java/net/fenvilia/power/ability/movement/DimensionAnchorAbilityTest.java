/*
 * Runs three dimension_anchor abilities on one player of a test server: one saves on channel home,
 * one recalls home with carry_radius 3, and one recalls the empty channel elsewhere. Each ability
 * is key-held, and use gives each a single activation. On recall the saved position and facing
 * must come back, along with a player standing one block away but not one standing ten blocks
 * away. The caster's chat messages are collected in inbox.
 */
package net.fenvilia.power.ability.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.TestGame;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.Test;

/** dimension_anchor saves a bookmark on one channel and recalls it, bringing living entities within its radius. */
class DimensionAnchorAbilityTest {
    /**
     * Appended in place of the ability JSON's closing brace, it adds a state whose enabling is a
     * held key bind with no conditions, so the ability is enabled only while the key is down.
     */
    private static final String HELD = ",\"state\":{\"enabling\":{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\",\"conditions\":[]}}}";

    /**
     * Press, tick, release, tick gives one enabled tick followed by one disabled tick, so each
     * call counts as a single use.
     */
    private static void use(ServerPlayer player, AbilityInstance<?> instance) {
        KeyBindEnablingHandler key = (KeyBindEnablingHandler) instance.getAbility().getStateManager().getEnablingHandler();
        key.onKeyPressed(player, instance);
        PowerTestGame.tick(player, 1);
        key.onKeyReleased(player, instance);
        PowerTestGame.tick(player, 1);
    }

    @Test
    void recallReturnsToTheSavedPointAndFacingWithNearbyEntitiesOnly() {
        MinecraftServer server = TestGame.server();
        List<String> inbox = new ArrayList<>();
        ServerPlayer player = TestGame.player(server, "P", inbox);
        ServerPlayer near = TestGame.player(server, "Near", new ArrayList<>());
        ServerPlayer far = TestGame.player(server, "Far", new ArrayList<>());
        AbilityInstance<?> save = PowerTestGame.grant(player, "save",
                "{\"type\":\"fenvilia:dimension_anchor\",\"channel\":\"home\",\"save\":true" + HELD).getAbilities().get("save");
        AbilityInstance<?> recall = PowerTestGame.grant(player, "recall",
                "{\"type\":\"fenvilia:dimension_anchor\",\"channel\":\"home\",\"carry_radius\":3" + HELD).getAbilities().get("recall");
        AbilityInstance<?> other = PowerTestGame.grant(player, "other",
                "{\"type\":\"fenvilia:dimension_anchor\",\"channel\":\"elsewhere\"" + HELD).getAbilities().get("other");

        player.teleportTo(10, 70, 10);
        player.setYRot(45F);
        player.setXRot(-20F);
        use(player, save);
        // Saving sends exactly one message to the caster.
        assertEquals(List.of("Dimension Rift set!"), inbox);

        player.teleportTo(100, 70, 100);
        use(player, other);
        assertEquals(new Vec3(100, 70, 100), player.position(), "nothing saved on that channel");

        // near stands 1 block from the caster, inside carry_radius 3; far stands 10 blocks away.
        near.teleportTo(101, 70, 100);
        far.teleportTo(110, 70, 100);
        // Changing the yaw before recall shows that the saved facing, not the current one, is
        // restored.
        player.setYRot(0F);
        use(player, recall);
        assertEquals(new Vec3(10, 70, 10), player.position());
        assertEquals(45F, player.getYRot());
        assertEquals(-20F, player.getXRot());
        // The carried player lands on the saved point itself rather than keeping its one-block
        // offset.
        assertEquals(new Vec3(10, 70, 10), near.position());
        assertEquals(new Vec3(110, 70, 100), far.position());
    }
}

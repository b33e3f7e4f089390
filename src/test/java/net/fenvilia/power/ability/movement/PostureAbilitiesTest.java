/*
 * Checks three abilities that act on a player's body. lock_rotation is key-held and must pin the
 * yaw to its value at enabling while leaving pitch free. hitbox_scale multipliers from two grants
 * must combine in the size event, and ground_friction must report the highest enabled override.
 * Key-held abilities get their state through the HELD suffix and are driven through the handler
 * that key returns.
 */
package net.fenvilia.power.ability.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.Test;

/** Abilities that hold a player's body: lock_rotation, hitbox_scale and ground_friction. */
class PostureAbilitiesTest {
    /**
     * Appended in place of the ability JSON's closing brace, it adds a held, condition-free key
     * bind, so the ability is enabled only while the key is down.
     */
    private static final String HELD = ",\"state\":{\"enabling\":{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\",\"conditions\":[]}}}";

    /**
     * Casts the ability's enabling handler; this holds only for abilities granted with HELD.
     */
    private static KeyBindEnablingHandler key(AbilityInstance<?> instance) {
        return (KeyBindEnablingHandler) instance.getAbility().getStateManager().getEnablingHandler();
    }

    @Test
    void yawLockHoldsTheCapturedYawWhilePitchStaysFreeUntilReleased() {
        ServerPlayer player = PowerTestGame.player();
        AbilityInstance<?> lock = PowerTestGame.grant(player, "lock",
                "{\"type\":\"fenvilia:lock_rotation\",\"pitch\":false" + HELD).getAbilities().get("lock");
        player.setYRot(30F);
        // The yaw of 30 in place when the key is pressed and the first tick runs is the value
        // captured.
        key(lock).onKeyPressed(player, lock);
        PowerTestGame.tick(player, 1);
        // On the next tick the turn to 90 and the pitch of 10 meet the lock: yaw and body yaw are
        // pulled back to 30 while pitch 10 is kept, because pitch is false.
        player.setYRot(90F);
        player.setXRot(10F);
        PowerTestGame.tick(player, 1);
        assertEquals(30F, player.getYRot());
        assertEquals(30F, player.yBodyRot);
        assertEquals(10F, player.getXRot());
        assertTrue(LockRotationAbility.locksYaw(player));
        assertFalse(LockRotationAbility.locksPitch(player));

        // Releasing the key and ticking disables the lock, after which a new yaw stays.
        key(lock).onKeyReleased(player, lock);
        PowerTestGame.tick(player, 1);
        player.setYRot(90F);
        PowerTestGame.tick(player, 1);
        assertEquals(90F, player.getYRot());
        assertFalse(LockRotationAbility.locksYaw(player));
    }

    @Test
    void hitboxMultipliersCombineAndOnlyOptedInHeightsMoveTheEyes() {
        ServerPlayer player = PowerTestGame.player();
        // big multiplies width by 2 and height by 3; squat halves the height but opts out of eye
        // scaling.
        PowerTestGame.grant(player, "big", "{\"type\":\"fenvilia:hitbox_scale\",\"width\":2,\"height\":3}");
        PowerTestGame.grant(player, "squat", "{\"type\":\"fenvilia:hitbox_scale\",\"height\":0.5,\"scale_eye_height\":false}");
        EntityDimensions base = EntityDimensions.scalable(0.6F, 1.8F);
        // Before the first tick neither grant is enabled, so the size event returns the base size.
        assertEquals(base, NeoForge.EVENT_BUS.post(new EntityEvent.Size(player, base)).getNewSize(), "not before the first tick");
        PowerTestGame.tick(player, 1);
        EntityDimensions size = NeoForge.EVENT_BUS.post(new EntityEvent.Size(player, base)).getNewSize();
        // Width 0.6 × 2 = 1.2 and height 1.8 × 3 × 0.5 = 2.7; eye height scales only by 3, the
        // factor from the grant that keeps eye scaling.
        assertEquals(1.2F, size.width(), 1e-5);
        assertEquals(2.7F, size.height(), 1e-5);
        assertEquals(base.eyeHeight() * 3, size.eyeHeight(), 1e-5);
    }

    @Test
    void theHighestEnabledFrictionOverrideReplacesTheGround() {
        ServerPlayer player = PowerTestGame.player();
        // grip has no HELD state, so ticks enable it; slide is enabled only while its key is down.
        PowerTestGame.grant(player, "grip", "{\"type\":\"fenvilia:ground_friction\",\"friction\":0.7}");
        AbilityInstance<?> slide = PowerTestGame.grant(player, "slide", "{\"type\":\"fenvilia:ground_friction\"" + HELD).getAbilities().get("slide");
        // Before any tick nothing is enabled, and the passed-in ground friction of 0.6 comes back
        // unchanged.
        assertEquals(0.6F, GroundFrictionAbility.friction(player, 0.6F));
        key(slide).onKeyPressed(player, slide);
        PowerTestGame.tick(player, 1);
        // With both enabled, slide's 1.08 beats grip's 0.7 and replaces the ground's 0.98
        // entirely.
        assertEquals(1.08F, GroundFrictionAbility.friction(player, 0.98F));
        key(slide).onKeyReleased(player, slide);
        PowerTestGame.tick(player, 1);
        // After release only grip remains, and its 0.7 replaces 0.98 even though it is lower, so
        // the override is not a maximum with the ground value.
        assertEquals(0.7F, GroundFrictionAbility.friction(player, 0.98F));
    }
}

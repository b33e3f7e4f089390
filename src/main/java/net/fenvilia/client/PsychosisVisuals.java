/*
 * Drives client-side effects of a psychosis state read from the local player. A per-tick handler
 * steers or shakes the camera, aims at the target and asks the server once per seed to fire a
 * random key-bound ability. A GUI layer paints a tinted, glitching overlay, and an input listener
 * wobbles sideways movement. disguise swaps the target's render state for a zombie's. The static
 * fields are shared by these handlers and cleared on logout, when no player or level exists, or
 * when the state has ended.
 */
package net.fenvilia.client;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static net.minecraft.util.Mth.clamp;
import static net.minecraft.util.Mth.wrapDegrees;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec2;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.cybernetics.psychosis.Cyberpsychosis;
import net.fenvilia.cybernetics.psychosis.HijackRequest;
import net.fenvilia.cybernetics.psychosis.PsychosisState;
import net.fenvilia.mixin.ClientInputAccess;
import net.fenvilia.power.StasisControl;
import net.threetag.palladium.client.gui.screen.abilitybar.AbilityBar;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;

public final class PsychosisVisuals implements GuiLayer {

	/**
	 * Seed of the last hijack request; a different current seed triggers a new request.
	 */
	private static long requested;
	/**
	 * Set after the first request since the last reset; with requested it limits sending to once
	 * per seed.
	 */
	private static boolean sent;
	/**
	 * Reused zombie whose render state stands in for the target; rebuilt whenever its level
	 * differs from the target's.
	 */
	private static Zombie proxy;

	public static void register(IEventBus bus) {
		bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(Identifier.parse("fenvilia:cyberpsychosis"), new PsychosisVisuals()));
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
		NeoForge.EVENT_BUS.addListener((MovementInputUpdateEvent event) -> {
			var p = event.getEntity();
			// Needs flag 32 and no stasis lock; adds a sine offset of at most 0.12 to the sideways
			// axis, clamped to [-1, 1], e.g. x 0.95 plus 0.12 becomes 1.0.
			if (PsychosisState.has(p, 32) && !StasisControl.movementLocked(p)) {
				var v = event.getInput().getMoveVector();
				var n = (float) sin(p.tickCount * 0.7) * 0.12f;
				((ClientInputAccess) event.getInput()).fenvilia$setMoveVector(new Vec2(clamp(v.x + n, -1.0f, 1.0f), v.y));
			}
		});
		// Drops the zombie tied to the old level and lets the next session send a fresh request.
		NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
			proxy = null;
			sent = false;
		});
	}

	private static void tick() {
		var mc = Minecraft.getInstance();
		var p = mc.player;
		if (p == null || mc.level == null) {
			proxy = null;
			sent = false;
			return;
		}
		var s = PsychosisState.get(p);
		// The state counts as over once until is at or before the current game time.
		if (s == PsychosisState.NONE || s.until() <= mc.level.getGameTime()) {
			sent = false;
			proxy = null;
			return;
		}
		// While paused nothing moves, but the state is kept rather than reset.
		if (mc.isPaused()) {
			return;
		}
		var target = mc.level.getEntity(s.target());
		if (target instanceof LivingEntity living && PsychosisState.has(p, 2)) {
			Cyberpsychosis.aim(p, living);
		} else if (target != null && PsychosisState.has(p, 64) && mc.screen == null) {
			// Slowly drag the view towards the target's eyes
			var d = target.getEyePosition().subtract(p.getEyePosition());
			// Yaw from atan2(-dx, dz) and pitch negated so looking up is negative; each tick
			// closes 12% of the gap, and wrapDegrees takes the short way, e.g. 170 to -170 is a
			// +20 gap, so +2.4.
			var yaw = (float) toDegrees(atan2(-d.x, d.z));
			var pitch = (float) -toDegrees(atan2(d.y, d.horizontalDistance()));
			p.setYRot(p.getYRot() + wrapDegrees(yaw - p.getYRot()) * 0.12f);
			p.setXRot(Mth.lerp(0.12f, p.getXRot(), pitch));
		}
		// Flag 32 shake, only with no screen open; pitch is kept within the valid range of -90 to
		// 90.
		if (PsychosisState.has(p, 32) && mc.screen == null) {
			p.setYRot(p.getYRot() + (float) sin(p.tickCount * 0.53) * 0.35f);
			p.setXRot(clamp(p.getXRot() + (float) cos(p.tickCount * 0.47) * 0.2f, -90.0f, 90.0f));
		}
		// Ask the server once per seed to fire a random key-bound ability
		if (PsychosisState.has(p, 2) && (!sent || requested != s.seed())) {
			sent = true;
			requested = s.seed();
			// sent is already set, so if no ability qualifies nothing is retried until the seed
			// changes.
			var list = AbilityBar.INSTANCE.getCurrentList();
			if (list != null) {
				var choices = Arrays.stream(list.getDisplayedAbilities())
						.filter(ability -> ability != null && ability.isUnlocked() && ability.getAbility().getStateManager().getEnablingHandler() instanceof KeyBindEnablingHandler)
						.toList();
				if (!choices.isEmpty()) {
					// Seeding Random with the state seed picks the same index for the same seed
					// and list size.
					var chosen = choices.get(new Random(s.seed()).nextInt(choices.size()));
					ClientPacketDistributor.sendToServer(new HijackRequest(s.seed(), chosen.getReference().toString()));
				}
			}
		}
	}

	@Override
	public void render(GuiGraphicsExtractor gui, DeltaTracker tracker) {
		var mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) {
			return;
		}
		var s = PsychosisState.get(mc.player);
		// No NONE check here; an ended or absent state is caught by its until time alone.
		if (s.until() <= mc.level.getGameTime()) {
			return;
		}
		var width = mc.getWindow().getGuiScaledWidth();
		var height = mc.getWindow().getGuiScaledHeight();
		// Flag 8 replaces the whole overlay with a near-opaque black fill.
		if (PsychosisState.has(mc.player, 8)) {
			gui.fill(0, 0, width, height, 0xf5000000);
			return;
		}
		if (s.opacity() <= 0.0f) {
			return;
		}
		// The frame advances twice per game tick, counting partial ticks; mixing it into the seed
		// keeps bands fixed within a frame and reshuffled between frames.
		var frame = (long) ((mc.level.getGameTime() + tracker.getGameTimeDeltaPartialTick(false)) * 2.0f);
		var rng = new Random(s.seed() + frame * 31L);
		// Opacity 0.5 gives alpha 127, shifted into the top byte above the colour.
		var alpha = (int) (255.0f * s.opacity());
		gui.fill(0, 0, width, height, (alpha << 24) | s.color());
		// Random horizontal glitch bands
		for (var i = 0; i < 2 + (int) (s.glitch() * 8.0f); i++) {
			// Math.max keeps nextInt's bound positive on a very small window.
			var y = rng.nextInt(Math.max(1, height));
			var h = 1 + rng.nextInt(4);
			// Each band uses 30% to 100% of the overlay alpha.
			var shown = (int) (alpha * (0.3 + rng.nextDouble() * 0.7));
			var x = rng.nextInt(Math.max(1, width / 3));
			gui.fill(x, y, width - rng.nextInt(Math.max(1, width / 4)), min(height, y + h), (shown << 24) | s.color());
		}
	}

	// Swaps the psychosis target's render state for that of a zombie standing in its place
	public static EntityRenderState disguise(Entity entity, EntityRenderState original, float partial) {
		var mc = Minecraft.getInstance();
		// Only the current target, never the player, with flag 1 and a living render state, gets
		// disguised.
		if (mc.player == null || entity == mc.player || entity.getId() != PsychosisState.get(mc.player).target() || !PsychosisState.has(mc.player, 1) || !(original instanceof LivingEntityRenderState from)) {
			return original;
		}
		if (proxy == null || proxy.level() != entity.level()) {
			proxy = EntityType.ZOMBIE.create(entity.level(), EntitySpawnReason.TRIGGERED);
			if (proxy == null) {
				return original;
			}
			proxy.setNoAi(true);
		}
		// Posing the zombie before createRenderState lets the renderer build zombie-specific state
		// from matching position and rotation.
		proxy.setPos(entity.position());
		proxy.setYRot(entity.getYRot());
		proxy.setXRot(entity.getXRot());
		proxy.tickCount = entity.tickCount;
		var renderer = mc.getEntityRenderDispatcher().getRenderer(proxy);
		var to = (LivingEntityRenderState) renderer.createRenderState(proxy, partial);
		// Interpolated position, rotation, animation and lighting come from the original so the
		// zombie moves exactly like the target.
		to.x = from.x;
		to.y = from.y;
		to.z = from.z;
		to.bodyRot = from.bodyRot;
		to.yRot = from.yRot;
		to.xRot = from.xRot;
		to.walkAnimationPos = from.walkAnimationPos;
		to.walkAnimationSpeed = from.walkAnimationSpeed;
		to.ageInTicks = from.ageInTicks;
		to.lightCoords = from.lightCoords;
		to.deathTime = from.deathTime;
		to.hasRedOverlay = from.hasRedOverlay;
		to.distanceToCameraSq = from.distanceToCameraSq;
		to.partialTick = partial;
		// Name tag and leashes are dropped and invisibility is cleared so the zombie is drawn even
		// if the target is invisible.
		to.nameTag = null;
		to.leashStates = null;
		to.isInvisible = false;
		to.isInvisibleToPlayer = false;
		to.outlineColor = from.outlineColor;
		return to;
	}
}

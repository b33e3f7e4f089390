/*
 * Plays armour-station sounds on the client for every player whose dressing motion view is active,
 * in both the dressing and the removal direction. Each client tick, tick() first drops sessions
 * that are no longer valid, then gives each active player a Session keyed by UUID. It asks the
 * matching cue source for the cues crossed between the session's previous instant and the current
 * one, and starts a StationSound for each. Each sound reads its owning Session every tick to place
 * itself at the robot's rotated position. It stops when the session stops matching. Nothing runs
 * until register() has added tick() to the event bus.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.exosuit.DressingMotion;

/** Client ownership and playback of the shared armour-station cue schedule. */
public final class DressingAudio {
	/**
	 * The robot field is a station robot index, or -1 for station-wide cues such as the hatch;
	 * sound is a key that StationSound maps to a sound event.
	 */
	public record Cue(double time, int robot, String sound) {}
	/**
	 * One session per player UUID; entries leave only through tick() once valid() fails, which
	 * happens as soon as the player's view is no longer active.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Z offsets in sixteenths of a block, indexed by robot 0 to 7; the X side comes from the index
	 * parity in position().
	 */
	private static final double[] ROBOT_Z = {-22, -22, -7, -7, 9, 9, 23, 23};

	private static final class Session {
		/**
		 * previous holds the timeline instant reached on the last tick, and sounds holds every
		 * instance started for this session so that stop() can end them together.
		 */
		final Player player; final DressingMotion.View view; final List<StationSound> sounds = new ArrayList<>(); double previous;
		Session(Player player, DressingMotion.View view, double previous) { this.player = player; this.view = view; this.previous = previous; }
		/**
		 * A restarted, reversed or moved station motion gives a view that fails same(), so the old
		 * session ends and a fresh one is built.
		 */
		boolean valid() { var minecraft = Minecraft.getInstance(); return player.isAlive() && !player.isRemoved() && player.level() == minecraft.level && same(view, DressingMotion.view(player)); }
		void stop() { for (var sound : sounds) sound.finish(); sounds.clear(); }
	}

	private static boolean same(DressingMotion.View a, DressingMotion.View b) {
		// Only b is checked for being active, because sessions are only ever created from active
		// views.
		return b.active() && a.began() == b.began() && a.duration() == b.duration() && a.removing() == b.removing() && a.station().equals(b.station());
	}
	/**
	 * A panel is staged when at least 1.8 s pass between the end of its preparation and one second
	 * before its travel start; e.g. prepare 10 and start 16 give 16 - 1 - 11.25 = 3.75, which is
	 * staged.
	 */
	private static boolean staged(DressingPanels.Panel panel) {
		double prepareEnd = panel.prepare() + 1.25;
		return panel.start() - 1 - prepareEnd >= 1.8;
	}
	/**
	 * Uses (previous, current] going forward and [current, previous) going backward, so a cue at
	 * exactly the previous instant is not played twice.
	 */
	private static boolean crossed(double time, double previous, double current) { return current > previous ? time > previous && time <= current : time < previous && time >= current; }
	/** Cues crossed between two timeline instants, in playback order. */
	public static List<Cue> cuesBetween(double previous, double current) { return cuesBetween(previous, current, DressingPanels.ALL); }

	/** Cues crossed between two timeline instants for one panel set, in playback order. */
	static List<Cue> cuesBetween(double previous, double current, List<DressingPanels.Panel> panels) {
		var timing = DressingVisuals.timing(panels); var out = new ArrayList<Cue>(); if (current == previous) return out;
		// A timeline that runs backwards is treated as removal.
		boolean removing = current < previous;
		// At each hatch instant crossed, a latch cue and a move cue are both emitted.
		for (var time : new double[] {.05, timing.grasp() < 1 ? 50.72 : 50.2}) if (crossed(time, previous, current)) { out.add(new Cue(time, -1, "hatch_latch")); out.add(new Cue(time, -1, "hatch_move")); }
		for (var panel : panels) {
			cue(out, removing ? panel.end() - timing.seat() : panel.prepare(), panel.robot(), "hydraulic", previous, current);
			cue(out, panel.prepare() + timing.reach(), panel.robot(), "grip", previous, current);
			// Removal plays unlock instead of seat and grip instead of lock.
			cue(out, panel.end() - timing.seat(), panel.robot(), removing ? "unlock" : "seat", previous, current);
			cue(out, panel.end() - timing.releaseStart(), panel.robot(), removing ? "grip" : "lock", previous, current);
			// Staged panels get a second hydraulic cue for their final slide.
			if (staged(panel)) cue(out, removing ? panel.start() - 1 : panel.start(), panel.robot(), "hydraulic", previous, current);
		}
		// Sorting ascending and then reversing on removal returns cues in the order the timeline
		// actually crosses them.
		out.sort(Comparator.comparingDouble(Cue::time)); if (removing) Collections.reverse(out); return out;
	}
	private static void cue(List<Cue> out, double time, int robot, String sound, double previous, double current) { if (crossed(time, previous, current)) out.add(new Cue(time, robot, sound)); }

	/** Whether a station motor should be audible for the exact animation instant. */
	private static boolean moving(int robot, double time) {
		if (time > 0 && time < 4 || time > 50.2 && time < 51) return true;
		// The first panel in list order that holds this robot's instant decides the result; the
		// motor runs for 1.25 s after prepare, then until 0.45 s before arrival, but stays silent
		// during a staged panel's pause [start - 1, start).
		for (var panel : DressingPanels.ALL) if (panel.robot() == robot && time >= panel.prepare() && time < panel.end() - .25)
			return time < panel.prepare() + 1.25 || time < panel.end() - .45 && (!staged(panel) || time < panel.start() - 1 || time >= panel.start());
		// After arrival the motor stays audible for the window [end - 0.25, end + 1.2).
		for (var panel : DressingPanels.ALL) if (panel.robot() == robot && time >= panel.end() - .25 && time < panel.end() + 1.2) return true;
		return false;
	}
	static void register() { NeoForge.EVENT_BUS.addListener(DressingAudio::tick); }
	private static void tick(ClientTickEvent.Post event) {
		var minecraft = Minecraft.getInstance(); var iterator = SESSIONS.values().iterator();
		// Invalid sessions are cleaned up even when there is no level or the game is paused.
		while (iterator.hasNext()) { var session = iterator.next(); if (!session.valid()) { session.stop(); iterator.remove(); } }
		if (minecraft.level == null || minecraft.isPaused()) return;
		for (var player : minecraft.level.players()) {
			var view = DressingMotion.view(player); if (!view.active()) continue;
			double current = view.seconds(minecraft.level.getGameTime());
			var session = SESSIONS.get(player.getUUID());
			if (session == null) {
				double clock = minecraft.level.getGameTime() - view.began();
				// Within 3 ticks of the start, previous is placed just outside the timeline
				// (-0.001, or length + 0.001 on removal), so the 0.05 hatch cue still fires; a
				// session joined later starts at the current instant so that past cues are not
				// replayed.
				session = new Session(player, view, clock <= 3 ? (view.removing() ? view.length() + .001 : -.001) : current);
				SESSIONS.put(player.getUUID(), session);
			}
			// Heavy views are checked first, then mark6, mark5 and mark4, and the default panel
			// schedule comes last; every cue plays without looping.
			for (var cue : view.heavy() ? HeavyDressingVisuals.cuesBetween(session.previous, current, view.parts()) : view.mark6() ? Mark6DressingVisuals.cuesBetween(session.previous, current) : view.mark5() ? Mark5DressingVisuals.cuesBetween(session.previous, current) : view.mark4() ? Mark4DressingVisuals.cuesBetween(session.previous, current) : cuesBetween(session.previous, current)) play(session, cue.sound(), cue.robot(), false);
			// Pruning stopped instances keeps the per-session list from growing.
			session.previous = current; session.sounds.removeIf(AbstractTickableSoundInstance::isStopped);
		}
	}
	private static void play(Session session, String sound, int robot, boolean looping) { var instance = new StationSound(session, sound, robot, looping); session.sounds.add(instance); Minecraft.getInstance().getSoundManager().play(instance); }

	private static final class StationSound extends AbstractTickableSoundInstance {
		final Session session; final int robot; final float gain;
		StationSound(Session session, String fileName, int robot, boolean looping) {
			// The mask keys map to the helmet sounds, and every other key becomes
			// exosuit_dressing_<key> under the fenvilia namespace.
			super(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:" + switch (fileName) { case "mask_close" -> "exosuit_helmet_close"; case "mask_tighten" -> "exosuit_helmet_open"; default -> "exosuit_dressing_" + fileName; })), SoundSource.BLOCKS, RandomSource.create());
			this.session = session; this.robot = robot; this.looping = looping; delay = 0; pitch = 1;
			// A looping sound starts near silence at 0.01 and fades toward its gain in tick().
			gain = switch (fileName) { case "motor" -> .12F; case "hydraulic" -> .25F; case "hatch_move", "hatch_latch" -> .45F; default -> .3F; }; volume = looping ? .01F : gain; position();
		}
		private void position() {
			// For mark6 views the sound follows the player, one block above their position,
			// whatever the robot.
			if (session.view.mark6()) { var eye = session.player.position().add(0, 1, 0); x = eye.x; y = eye.y; z = eye.z; return; }
			var origin = session.view.mark4() ? session.view.center().add(0, -.125, 0) : Vec3.atBottomCenterOf(session.view.station());
			if (robot >= 0) {
				// The offset is in sixteenths of a block: even robots sit at x = -27 and odd ones
				// at +27 unless Mark4 bases apply.
				double yaw = Math.toRadians(session.view.yaw()), x = (session.view.mark4() ? Mark4DressingPanels.BASES[robot][0] : (robot % 2 == 0 ? -27 : 27)) / 16.0, z = (session.view.mark4() ? Mark4DressingPanels.BASES[robot][1] : ROBOT_Z[robot]) / 16.0;
				// Rotates the offset by the station yaw; e.g. robot 3 gives (1.6875, -0.4375),
				// which becomes (0.4375, 1.6875) at a yaw of 90°, raised by 1.15.
				origin = origin.add(x * Math.cos(yaw) - z * Math.sin(yaw), 1.15, x * Math.sin(yaw) + z * Math.cos(yaw));
			} else origin = origin.add(0, .15, 0);
			x = origin.x; y = origin.y; z = origin.z;
		}
		@Override public boolean canStartSilent() { return true; }
		@Override public void tick() {
			// Recomputes the position every tick, so the sound follows a moving player or view.
			if (!session.valid()) { stop(); return; } position();
			// Eases volume by 45% of the remaining gap each tick; e.g. from 0.01 toward the 0.12
			// motor gain, the next volume is 0.0595.
			if (looping) { double time = session.view.seconds(session.player.level().getGameTime()); float target = moving(robot, time) ? gain : 0; volume += (target - volume) * .45F; }
		}
		/**
		 * Exposes stop() to Session.stop().
		 */
		void finish() { stop(); }
	}
	private DressingAudio() {}
}

/*
 * Snapshots an arrow's flight and ground state into an immutable record and writes it back onto an
 * arrow later. capture reads hidden fields through the HistoryArrowAccess mixin interface and
 * public ones directly, and apply writes the same set of fields back. The ignored-id set and the
 * killed list are copied on capture and copied again on apply, so a snapshot shares no set or list
 * with the arrow it came from or is applied to.
 */
package net.fenvilia.power.spacetime;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.mixin.HistoryArrowAccess;
import net.fenvilia.weapon.SpecialArrow;

record TemporalArrowState(boolean grounded, BlockState embedded, int groundTicks, int life, int shake,
							  boolean noPhysics, boolean noGravity, boolean critical, byte pierce,
							  AbstractArrow.Pickup pickup, IntOpenHashSet ignored, List<Entity> killed,
							  SpecialArrow.TemporalState special) {
	static TemporalArrowState capture(AbstractArrow arrow) {
		HistoryArrowAccess access = (HistoryArrowAccess)arrow;
		return new TemporalArrowState(access.fenvilia$grounded(), access.fenvilia$embedded(), access.fenvilia$groundTicks(), access.fenvilia$life(),
			arrow.shakeTime, arrow.isNoPhysics(), arrow.isNoGravity(), arrow.isCritArrow(), arrow.getPierceLevel(), arrow.pickup,
			access.fenvilia$ignored() == null ? null : new IntOpenHashSet(access.fenvilia$ignored()),
			access.fenvilia$killed() == null ? null : List.copyOf(access.fenvilia$killed()),
			arrow instanceof SpecialArrow special ? special.captureTemporalState() : null);
	}

	void apply(AbstractArrow arrow) {
		HistoryArrowAccess access = (HistoryArrowAccess)arrow;
		access.fenvilia$grounded(grounded);
		access.fenvilia$embedded(embedded);
		access.fenvilia$groundTicks(groundTicks);
		access.fenvilia$life(life);
		arrow.shakeTime = shake;
		arrow.setNoPhysics(noPhysics);
		arrow.setNoGravity(noGravity);
		arrow.setCritArrow(critical);
		// Pierce goes through the accessor rather than a public setter.
		access.fenvilia$pierce(pierce);
		arrow.pickup = pickup;
		access.fenvilia$ignored(ignored == null ? null : new IntOpenHashSet(ignored));
		access.fenvilia$killed(killed == null ? null : new ArrayList<>(killed));
		// A null special snapshot leaves the target's own special state untouched, and so does a
		// target that is not a SpecialArrow.
		if (special != null && arrow instanceof SpecialArrow typed) typed.applyTemporalState(special);
	}
}

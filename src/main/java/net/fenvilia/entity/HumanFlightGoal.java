/*
 * An AI goal that puts a superhuman companion into flight to reach a target, or its owner, when
 * walking would not close the gap, and strikes the target at close range. canUse picks the
 * destination: the attack target first, then the owner if there is none and followForFlight allows
 * it. start and stop switch the companion's movement via human.flying. tick steers toward the
 * destination and attacks on a cooldown. canContinueToUse reruns canUse, so the destination is
 * re-picked every tick and flight ends as soon as any condition fails.
 */
package net.fenvilia.entity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.hand.ExtraHands;

final class HumanFlightGoal extends Goal {
    private final HumanoidCompanion human;
    private LivingEntity destination;
    /**
     * Ticks left before the next hit is allowed; 0 means ready. It is reset to 0 each time flight
     * starts.
     */
    private int attackDelay;

    HumanFlightGoal(HumanoidCompanion human) {
        this.human = human;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Flight needs all of the following: unpaused AI, no destabilizer effect, the superhuman
        // tag, a positive flying speed attribute, a positive stored flight attribute, and not
        // being in love mode.
        if (human.aiPaused() || human.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                || !human.entityTags().contains("fenvilia.superhuman")
                || human.getAttributeValue(Attributes.FLYING_SPEED) <= 0
                || (int) PlayerAttachments.get(human, "fenvilia:attribute/flight") <= 0
                || human.isInLove()) {
            return false;
        }
        destination = human.getTarget();
        if (destination == null && human.followForFlight()) {
            destination = human.getOwner();
        }
        // The distances are squared, so 4.0 means 2 blocks and 64.0 means 8. An owner on the
        // ground 10 blocks away at the same height gives 100 > 64, so the companion flies. The
        // same owner 5 blocks away with both on the ground gives 25, so walking goals handle it
        // instead.
        return destination != null && destination.isAlive()
                && (Math.abs(destination.getY() - human.getY()) > 2.0
                || !destination.onGround()
                || !human.onGround() && human.distanceToSqr(destination) > 4.0
                || human.distanceToSqr(destination) > 64.0);
    }

    @Override
    public boolean canContinueToUse() { return canUse(); }
    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void start() {
        human.flying(true);
        attackDelay = 0;
    }

    @Override
    public void stop() {
        human.flying(false);
        destination = null;
    }

    @Override
    public void tick() {
        if (destination == null) {
            return;
        }
        human.getLookControl().setLookAt(destination, 30, 30);
        // 2.25 is 1.5 blocks squared. Inside that radius the goal stops pathing and scales
        // velocity by 0.6 each tick, so the companion settles into a hover instead of
        // overshooting.
        if (human.distanceToSqr(destination) > 2.25) {
            human.getNavigation().moveTo(destination.getX(), destination.getY(), destination.getZ(),
                    human.flightNavigationSpeed());
        } else {
            human.getNavigation().stop();
            human.setDeltaMovement(human.getDeltaMovement().scale(0.6));
        }
        if (attackDelay > 0) {
            attackDelay--;
        }
        // Only strikes when the destination is the attack target rather than the owner, within 2
        // blocks, in sight, with the cooldown at 0. The next delay comes from
        // ExtraHands.mobAttackInterval with 20 passed in.
        if (destination == human.getTarget() && human.distanceToSqr(destination) < 4.0
                && attackDelay == 0 && human.hasLineOfSight(destination)
                && human.level() instanceof ServerLevel level) {
            human.doHurtTarget(level, destination);
            attackDelay = ExtraHands.mobAttackInterval(human, 20);
        }
    }
}

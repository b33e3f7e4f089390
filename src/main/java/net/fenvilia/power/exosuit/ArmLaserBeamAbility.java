/*
 * Beam ability whose target comes from the ArmLasers trace for one arm, chosen from the beam id's
 * suffix. On the server each tick it updates ArmLasers, then acts only when enabled, the arm is
 * firing and the sweep state matches whether this instance is the sweep ability looked up for that
 * arm, so the sweep and normal beams never both act. The sweep path deals damage through
 * sweepHits, while the normal path lets the base beam tick deal damage and then destroys the
 * traced block. updateTargetPos turns block hits into misses wherever block destruction is off or
 * not allowed.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.OcularDestructionAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.BeamAbility;

/** Arm laser beam traced from the suit's arm; in sweep mode the swept ray does the damage. */
public final class ArmLaserBeamAbility extends BeamAbility {
    /**
     * Decoding builds a plain BeamAbility and rewraps it, and encoding passes the ability through
     * unchanged.
     */
    public static final MapCodec<BeamAbility> CODEC = BeamAbility.CODEC.xmap(ArmLaserBeamAbility::new, a -> a);

    /**
     * Copies every field of the decoded base ability.
     */
    private ArmLaserBeamAbility(BeamAbility ability) {
        super(ability.beamId, ability.impact, ability.getProperties(), ability.getStateManager(),
                ability.getEnergyBarUsages());
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (!entity.level().isClientSide()) {
            // ArmLasers is ticked on every server tick, whether or not the ability is enabled.
            ArmLasers.tick(entity);
            // Only the sweep beam ability for this arm handles the sweep.
            PowerInstance power = SuitModels.powerForPart(entity, 1);
            // Compares by identity, so only the exact instance registered under
            // laser_sweep_beam_left or laser_sweep_beam_right counts as the owner.
            boolean spinOwner = power != null
                    && AbilityLookup.get(power, "laser_sweep_beam_"
                            + (side() == 0 ? "left" : "right")) == instance;
            // An active sweep needs the owner and an inactive sweep needs a non-owner, so exactly
            // one beam for the arm acts each tick.
            if (enabled && ArmLasers.firing(entity, side()) && (ArmLasers.sweep(entity) > 0 == spinOwner)) {
                // Sweep mode: the swept ray deals the damage; a block hit also applies the impact and destroys blocks.
                if (spinOwner) {
                    ArmLasers.sweepHits(entity, instance, impact);
                    // Partial ticks are 0 because this runs on the server.
                    HitResult hit = this.updateTargetPos(entity, instance, 0F);
                    if (hit instanceof BlockHitResult) {
                        impact.apply(entity, instance, hit, beamId);
                        OcularDestructionAbility.destroyHit((ServerLevel) entity.level(), entity, hit);
                    }
                    return true;
                }
                // Normal beam: the regular beam tick handles damage, then the traced block is destroyed.
                var hit = ArmLasers.trace(entity, side());
                // Passes true because enabled was already checked above.
                boolean result = super.tick(entity, instance, true);
                OcularDestructionAbility.destroyHit((ServerLevel) entity.level(), entity, hit);
                return result;
            }
        }
        return true;
    }

    /**
     * Beam ids whose path ends in "left" use side 0, and every other id uses side 1.
     */
    private int side() { return beamId.getPath().endsWith("left") ? 0 : 1; }

    @Override
    public HitResult updateTargetPos(LivingEntity entity, AbilityInstance<?> instance, float partialTicks) {
        HitResult hit = ArmLasers.trace(entity, side(), partialTicks);
        // Block hits where destruction is disabled or not permitted are reported as misses.
        if (entity.level() instanceof ServerLevel level && hit instanceof BlockHitResult blockHit
                && (!BlockDestruction.enabled(level) || !BlockDestruction.mayChange(level, entity, blockHit.getBlockPos()))) {
            // The replacement keeps the hit location but reports MISS, so callers that check the
            // type treat it as no block hit.
            return new HitResult(hit.getLocation()) { @Override public Type getType() { return Type.MISS; } };
        }
        return hit;
    }

    @Override
    public AbilitySerializer<BeamAbility> getSerializer() {
        return FenviliaAbilities.ARM_LASER_BEAM.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<BeamAbility> {
        @Override
        public MapCodec<BeamAbility> codec() { return ArmLaserBeamAbility.CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BeamAbility> builder, HolderLookup.Provider lookup) {
            // Documentation is delegated to a fresh base serializer because the codec is the base
            // beam codec.
            new BeamAbility.Serializer().addDocumentation(builder, lookup);
        }
    }
}

/*
 * Turns two sibling abilities of the same power, looked up by fixed names, into one-shot actions
 * that fire once each time they become enabled. When "space_technique_use" turns on, a 50-block
 * block trace builds a fold plane, and the plane is passed to Folding.mark together with whether
 * the user is crouching or holding shift. When "space_technique_secondary" turns on,
 * Folding.toggle runs. Two weak sets record which instances have already acted during the current
 * hold.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.combat.Targeting;
import net.fenvilia.power.spacetime.FoldGeometry;
import net.fenvilia.power.spacetime.Folding;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class SpatialFoldingAbility extends Ability {
    /**
     * Only the shared base settings are decoded; there are no fields specific to this ability.
     */
    public static final MapCodec<SpatialFoldingAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, SpatialFoldingAbility::new));

    /**
     * An instance is in a set from the first tick its sibling ability is seen enabled until a tick
     * sees it disabled, or until lastTick runs. Weak keys let discarded instances be collected.
     */
    private final Set<AbilityInstance<?>> pressed = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<AbilityInstance<?>> secondaryPressed = Collections.newSetFromMap(new WeakHashMap<>());

    public SpatialFoldingAbility(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.SPATIAL_FOLDING.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (!enabled || !(entity instanceof ServerPlayer user)) return true;
        // A missing sibling ability counts as not held.
        var required = instance.getPowerInstance().getAbilities().get("space_technique_use");
        boolean held = required != null && required.isEnabled();
        var save = instance.getPowerInstance().getAbilities().get("space_technique_secondary");
        boolean saveHeld = save != null && save.isEnabled();
        // Set.add returns true only on the first tick of a hold. A key held for ten ticks
        // therefore marks once.
        if (held && pressed.add(instance)) {
            // The predicate rejects every entity, so the trace can only hit a block or miss.
            var hit = Targeting.hit(user, 50, target -> false);
            // On a miss, the point is three blocks along the look direction from the eyes.
            var aimed = hit.getType() == HitResult.Type.MISS
                    ? user.getEyePosition().add(user.getLookAngle().scale(3)) : hit.getLocation();
            var plane = new FoldGeometry.Plane(aimed, user.getYRot(), user.getXRot()).aligned();
            if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
                // Nudge the hit point slightly off the block along the face normal.
                var airPoint = hit.getLocation().add(Vec3.atLowerCornerOf(blockHit.getDirection().getUnitVec3i()).scale(0.005));
                // A block hit replaces the look-based plane with one built on the hit face.
                plane = FoldGeometry.Plane.onFace(airPoint, blockHit.getDirection(), user.getYRot());
            }
            Folding.mark(user, user.isShiftKeyDown() || user.isCrouching(), plane.center(), plane.yaw(), plane.pitch());
        } else if (!held) {
            pressed.remove(instance);
        }
        // Same one-shot pattern as above: each press of the secondary ability toggles once.
        if (saveHeld && secondaryPressed.add(instance)) {
            Folding.toggle(user);
        } else if (!saveHeld) {
            secondaryPressed.remove(instance);
        }
        return true;
    }

    /**
     * Clears both sets, so the first press after a restart fires again.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        pressed.remove(instance);
        secondaryPressed.remove(instance);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<SpatialFoldingAbility> {
        public MapCodec<SpatialFoldingAbility> codec() { return SpatialFoldingAbility.CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, SpatialFoldingAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("RMB marks A, crouch+RMB marks B at an aimed surface or air point three blocks ahead on a miss within the 50-block trace aligned to the hit block face; air and command endpoints snap to block axes. Uncrouched LMB toggles the saved pair. Commands remain available. Loading is asynchronous; successful opening costs 75 stamina and lasts 60 seconds.");
        }
    }
}

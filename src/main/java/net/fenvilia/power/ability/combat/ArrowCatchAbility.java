/*
 * Lets an entity catch a flying arrow in an empty hand on the server. Each enabled tick it picks a
 * free hand, finds the nearest arrow it does not own that is in flight within the radius, puts a
 * single copy of that arrow's pickup stack into the hand, removes the arrow and runs that hand's
 * action list. The nested serializer exposes the codec and documents its fields.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ArrowCatchAbility extends Ability {

    /**
     * Radius is limited to 0–8 blocks and defaults to 2; both action lists default to empty.
     */
    public static final MapCodec<ArrowCatchAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0D, 8D).optionalFieldOf("radius", 2D).forGetter(a -> a.radius),
            Action.LIST_CODEC.optionalFieldOf("main_hand_actions", List.of()).forGetter(a -> a.mainActions),
            Action.LIST_CODEC.optionalFieldOf("off_hand_actions", List.of()).forGetter(a -> a.offActions),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(i, ArrowCatchAbility::new));

    private final double radius;
    private final List<Action> mainActions;
    private final List<Action> offActions;

    public ArrowCatchAbility(double radius, List<Action> main, List<Action> off, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.radius = radius;
        this.mainActions = main;
        this.offActions = off;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.ARROW_CATCH.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Only enabled ticks on the server level do any work; every path returns true.
        if (enabled && entity.level() instanceof ServerLevel level) {
            // The main hand wins when both hands are empty; with both hands full the tick returns
            // before any entity search.
            InteractionHand hand = entity.getMainHandItem().isEmpty() ? InteractionHand.MAIN_HAND : entity.getOffhandItem().isEmpty() ? InteractionHand.OFF_HAND : null;
            if (hand == null) return true;
            // The inflated box is a cube, so the squared-distance test trims it to a sphere: at
            // radius 2 the limit is 4, which keeps an arrow 1.5 blocks away (2.25) and drops one
            // 2.5 away (6.25). Arrows in the ground and the entity's own arrows are skipped.
            List<AbstractArrow> arrows = level.getEntitiesOfClass(AbstractArrow.class, entity.getBoundingBox().inflate(radius), arrow -> !arrow.isInGround() && arrow.getOwner() != entity && arrow.distanceToSqr(entity) <= radius * radius);
            AbstractArrow arrow = arrows.stream().min(Comparator.comparingDouble(entity::distanceToSqr)).orElse(null);
            if (arrow == null) return true;
            // Copying with a count of one carries over the arrow's components while the hand
            // always ends up holding a single item.
            entity.setItemInHand(hand, arrow.getPickupItemStackOrigin().copyWithCount(1));
            // Removing the arrow after the copy keeps it from being caught again on the next tick.
            arrow.discard();
            // Actions are chosen by the hand that received the arrow.
            Action.runList(hand == InteractionHand.MAIN_HAND ? mainActions : offActions, DataContext.forAbility(entity, instance));
        }
        return true;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ArrowCatchAbility> {
        @Override public MapCodec<ArrowCatchAbility> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, ArrowCatchAbility> b, HolderLookup.Provider p) {
            b.setDescription("Catches the nearest airborne arrow into an empty hand, preserving arrow components. No entity query when both hands are occupied. Hand-specific actions can trigger animations.");
            b.add("radius", TYPE_DOUBLE, "Catch radius in blocks; defaults to 2.");
            b.add("main_hand_actions", TYPE_ACTION_LIST, "Actions on a successful main-hand catch.");
            b.add("off_hand_actions", TYPE_ACTION_LIST, "Actions on a successful off-hand catch.");
        }
    }
}

/*
 * Eases a client-side camera offset in and out as abilities start and stop, and gives rendering
 * code the blended, yaw-rotated result through offset. firstTick and lastTick record in ACTIVE
 * which ability references are applied to each entity, and they start a new Shift in SHIFTS
 * whenever the target changes. tick calls them whenever the enabled flag and ACTIVE disagree. Both
 * maps are static, so every instance of the ability shares them, and they are changed only on the
 * client side. offset deletes a finished return to zero, so the entity falls back to the no-shift
 * path.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * First-person camera offset. Positive x is right, positive y is up, and positive z is
 * forward from the player's yaw. The transform is visual only; hitboxes are unchanged.
 */
public final class CameraOffsetAbility extends Ability {
    /**
     * Each axis is limited to -8..8 blocks and defaults to 0. transition_ticks is 0..1200 with a
     * default of 3, and 0 makes the change immediate.
     */
    public static final MapCodec<CameraOffsetAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(-8, 8).optionalFieldOf("x", 0.0).forGetter(a -> a.x),
            Codec.doubleRange(-8, 8).optionalFieldOf("y", 0.0).forGetter(a -> a.y),
            Codec.doubleRange(-8, 8).optionalFieldOf("z", 0.0).forGetter(a -> a.z),
            Codec.intRange(0, 1200).optionalFieldOf("transition_ticks", 3).forGetter(a -> a.transition),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(instance, CameraOffsetAbility::new));

    private final double x, y, z;
    /**
     * One eased move from one offset to another, timed in entity ticks counted from started.
     */
    private record Shift(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, int started, int duration) {
        net.minecraft.world.phys.Vec3 value(double time) {
            // The elapsed fraction is clamped to 0..1, and a duration of 0 jumps straight to the
            // end value.
            double p = duration == 0 ? 1 : Math.clamp((time - started) / duration, 0, 1);
            // Smoothstep eases the fraction: with started 10, duration 4 and time 11, p is 0.25
            // and becomes 0.15625; at time 12 it stays 0.5.
            p = p * p * (3 - 2 * p);
            return from.lerp(to, p);
        }
    }
    /**
     * Weak keys let entities that are no longer referenced drop out. There is at most one shift
     * per entity, so offsets from several abilities replace each other rather than adding up.
     */
    private static final Map<Entity, Shift> SHIFTS = new WeakHashMap<>();
    /**
     * Ability references currently applied to each entity. This stops firstTick from applying the
     * same reference twice and tells lastTick whether there is anything to undo.
     */
    private static final Map<Entity, Set<net.threetag.palladium.power.ability.AbilityReference>> ACTIVE = new WeakHashMap<>();

    private final int transition;

    public CameraOffsetAbility(double x, double y, double z, int transition, AbilityProperties properties,
                               AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.x = x; this.y = y; this.z = z; this.transition = transition;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.CAMERA_OFFSET.get(); }

    /**
     * The new shift starts from wherever the old one currently is, sampled at whole-tick time, so
     * retargeting in mid-transition carries on from there instead of jumping.
     */
    private void set(LivingEntity player, net.minecraft.world.phys.Vec3 target) {
        if (!player.level().isClientSide()) return;
        var current = SHIFTS.get(player);
        net.minecraft.world.phys.Vec3 start = current == null ? net.minecraft.world.phys.Vec3.ZERO : current.value(player.tickCount);
        SHIFTS.put(player, new Shift(start, target, player.tickCount, transition));
    }

    /**
     * x is stored negated, and the vector handed to set is used as is until offset rotates it by
     * yaw.
     */
    @Override public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (!entity.level().isClientSide()) return;
        // Each ability reference applies its offset only once.
        if (ACTIVE.computeIfAbsent(entity, ignored -> new HashSet<>()).add(instance.getReference())) {
            set(entity, new net.minecraft.world.phys.Vec3(-x, y, z));
        }
    }
    /**
     * Undoes only a reference that was actually applied and drops the entity's set once it is
     * empty. The eased return to zero starts whenever this reference is removed.
     */
    @Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (!entity.level().isClientSide()) return;
        var active = ACTIVE.get(entity);
        if (active != null && active.remove(instance.getReference())) {
            if (active.isEmpty()) ACTIVE.remove(entity);
            set(entity, net.minecraft.world.phys.Vec3.ZERO);
        }
    }

    /**
     * Checks ACTIVE against the enabled flag on every client tick, so the offset follows enable
     * changes on this side. Always returns true.
     */
    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (entity.level().isClientSide()) {
            var active = ACTIVE.get(entity);
            boolean applied = active != null && active.contains(instance.getReference());
            if (enabled && !applied) firstTick(entity, instance);
            else if (!enabled && applied) lastTick(entity, instance);
        }
        return true;
    }

    /**
     * Takes the render partial tick so the blend advances between ticks, and returns the offset in
     * world axes.
     */
    public static net.minecraft.world.phys.Vec3 offset(Entity entity, float partialTick) {
        var shift = SHIFTS.get(entity);
        if (shift == null) return net.minecraft.world.phys.Vec3.ZERO;
        double now = entity.tickCount + partialTick;
        // A finished return to zero deletes the entry, so later calls return at the null check.
        if (shift.to.equals(net.minecraft.world.phys.Vec3.ZERO) && now >= shift.started + shift.duration) {
            SHIFTS.remove(entity); return net.minecraft.world.phys.Vec3.ZERO;
        }
        // Rotating by minus the view yaw, in radians, turns the local offset into world axes that
        // follow the entity's current facing.
        return shift.value(now).yRot((float) -Math.toRadians(entity.getViewYRot(partialTick)));
    }

    /**
     * Links CODEC to the registered serializer and describes each field for the generated
     * documentation.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<CameraOffsetAbility> {
        @Override public MapCodec<CameraOffsetAbility> codec() { return CODEC; }

        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, CameraOffsetAbility> d, HolderLookup.Provider p) {
            d.addOptional("x", SettingType.simple("Number"), "Horizontal camera offset.");
            d.addOptional("y", SettingType.simple("Number"), "Vertical camera offset.");
            d.addOptional("z", SettingType.simple("Number"), "Forward camera offset.");
            d.addOptional("transition_ticks", SettingType.simple("Integer"), "Ticks used to blend the camera transition.");
            d.setDescription("First-person camera offset in blocks: x right, y up, z forward relative to yaw. Smooth transition_ticks applies on start and stop. Visual only, does not change hitboxes or server targeting. One active offset per player.");
        }
    }
}

/*
 * Holds an entity's yaw and/or pitch at the values it had when the ability turned on. firstTick
 * captures the rotation into a per-entity, per-reference map chosen by side, so client and server
 * each keep their own copy. While enabled, tick rewrites the captured angles every tick; once
 * disabled, it calls lastTick to drop the entry. locksYaw and locksPitch let other code ask
 * whether an axis is held, combining these locks with control restraints and temporal effects.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.spacetime.TemporalFields;
import net.fenvilia.power.spacetime.TemporalHistory;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Locks the entity's yaw and/or pitch to the rotation captured on activation, for as long as the
 * ability is enabled. Locks are tracked separately for the client and the server side, and the
 * captured rotation is written back every tick. The first active lock for each axis wins.
 */
public final class LockRotationAbility extends Ability {

    /**
     * Both axes default to locked.
     */
    public static final MapCodec<LockRotationAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("yaw", true).forGetter(a -> a.yaw),
            Codec.BOOL.optionalFieldOf("pitch", true).forGetter(a -> a.pitch),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, LockRotationAbility::new));

    /**
     * A captured lock: which axes it holds, plus the yaw (y) and pitch (x) at capture time.
     */
    private record Rotation(boolean yaw, boolean pitch, float y, float x) {}

    /**
     * Separate maps let each side capture and clear on its own; weak keys drop entities that are
     * no longer referenced.
     */
    private static final Map<LivingEntity, Map<AbilityReference, Rotation>> CLIENT = new WeakHashMap<>();
    private static final Map<LivingEntity, Map<AbilityReference, Rotation>> SERVER = new WeakHashMap<>();

    private final boolean yaw;
    private final boolean pitch;

    public LockRotationAbility(boolean yaw, boolean pitch, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.LOCK_ROTATION.get();
    }

    private static Map<LivingEntity, Map<AbilityReference, Rotation>> active(Entity entity) {
        return entity.level().isClientSide() ? CLIENT : SERVER;
    }

    /**
     * Whether yaw turning is locked for {@code entity}: by the ROTATION control restraint, a
     * stopped temporal field, a temporal history lock of 2 or more, or any active lock covering
     * the yaw axis.
     */
    public static boolean locksYaw(Entity entity) {
        if (ControlRestraints.has(entity, ControlRestraints.ROTATION) || TemporalFields.stopped(entity)
                || TemporalHistory.lock(entity) >= 2) return true;
        Map<AbilityReference, Rotation> locks = active(entity).get(entity);
        if (locks == null) return false;
        for (Rotation lock : locks.values()) if (lock.yaw()) return true;
        return false;
    }

    /**
     * Same checks as locksYaw, against each active lock's pitch flag.
     */
    public static boolean locksPitch(Entity entity) {
        if (ControlRestraints.has(entity, ControlRestraints.ROTATION) || TemporalFields.stopped(entity)
                || TemporalHistory.lock(entity) >= 2) return true;
        Map<AbilityReference, Rotation> locks = active(entity).get(entity);
        if (locks == null) return false;
        for (Rotation lock : locks.values()) if (lock.pitch()) return true;
        return false;
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // With neither axis requested nothing is stored, so later ticks reach firstTick again
        // without effect.
        if (!this.yaw && !this.pitch) return;
        // LinkedHashMap keeps activation order, which tick uses to pick the first lock per axis;
        // putIfAbsent keeps the originally captured angles if firstTick runs again for the same
        // reference.
        active(entity).computeIfAbsent(entity, unused -> new LinkedHashMap<>()).putIfAbsent(
                instance.getReference(), new Rotation(this.yaw, this.pitch, entity.getYRot(), entity.getXRot()));
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Disabling is also handled here, so the entry is removed as soon as the instance reports
        // disabled.
        if (!enabled) {
            this.lastTick(entity, instance);
            return true;
        }
        Map<AbilityReference, Rotation> active = active(entity).get(entity);
        // Captures the current rotation when this side has no entry yet for an enabled instance.
        if (active == null || !active.containsKey(instance.getReference())) {
            this.firstTick(entity, instance);
            active = active(entity).get(entity);
        }
        // Still null only when the entity has no lock at all, for example when this instance locks
        // neither axis and no other lock is active.
        if (active == null) return true;
        boolean lockedYaw = false, lockedPitch = false;
        // Walks locks in activation order, and the first lock holding an axis sets it: if A locks
        // only yaw and B, enabled later, locks both, yaw comes from A and pitch from B.
        for (Rotation lock : active.values()) {
            if (lock.yaw() && !lockedYaw) {
                entity.setYRot(lock.y());
                // Setting the previous-tick values too leaves interpolation nothing to blend
                // between ticks, so the view does not wobble.
                entity.yRotO = lock.y();
                // Head and body yaw are pinned as well, so the whole model faces the captured
                // direction.
                entity.setYHeadRot(lock.y());
                entity.yHeadRotO = lock.y();
                entity.setYBodyRot(lock.y());
                entity.yBodyRotO = lock.y();
                lockedYaw = true;
            }
            if (lock.pitch() && !lockedPitch) {
                entity.setXRot(lock.x());
                entity.xRotO = lock.x();
                lockedPitch = true;
            }
        }
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        Map<AbilityReference, Rotation> active = active(entity).get(entity);
        if (active == null) return;
        // An unknown reference returns early, so repeated disabled ticks do nothing.
        if (active.remove(instance.getReference()) == null) return;
        // Removing the empty map makes locksYaw and locksPitch report no ability lock for the
        // entity.
        if (active.isEmpty()) active(entity).remove(entity);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<LockRotationAbility> {

        @Override
        public MapCodec<LockRotationAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, LockRotationAbility> builder, HolderLookup.Provider registries) {
            builder.addOptional("yaw", SettingType.simple("Boolean"), "Lock the captured yaw while enabled.");
            builder.addOptional("pitch", SettingType.simple("Boolean"), "Lock the captured pitch while enabled.");

            builder.setDescription("Locks the rotation captured on activation. yaw and pitch independently default to true. Mouse turning is blocked only on locked axes; releasing the ability restores normal input.");
        }
    }
}

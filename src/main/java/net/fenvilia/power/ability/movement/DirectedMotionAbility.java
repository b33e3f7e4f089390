/*
 * Applies velocity changes to the caster or to a raycast target according to one of eight mode
 * strings, which are fixed and checked at construction. All work happens on the server: firstTick
 * locks a lunge target and, when continuous is false, moves once; otherwise tick moves on every
 * enabled tick. move dispatches on mode. The stop, vertical, stop_horizontal and look modes need
 * no raycast, and the rest raycast through Targeting up to range. Every velocity change goes
 * through motion, which also sends the change to clients. The lunge lock is kept in targets per
 * ability instance and is cleared in lastTick.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Directed movement: look, vertical, wall, lunge, push, pull, stop and stop_horizontal modes. */
public final class DirectedMotionAbility extends Ability {
    /**
     * mode is required. range and minimum_distance are 0..128 blocks, and speed is -16..16, so a
     * negative value reverses the direction. collect_items_radius is 0..8, and 0 turns item
     * collection off.
     */
    public static final MapCodec<DirectedMotionAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("mode").forGetter(a -> a.mode),
            Codec.doubleRange(0, 128).optionalFieldOf("range", 25.0).forGetter(a -> a.range),
            Codec.doubleRange(0, 128).optionalFieldOf("minimum_distance", 2.0).forGetter(a -> a.minimumDistance),
            Codec.doubleRange(-16, 16).optionalFieldOf("speed", 1.0).forGetter(a -> a.speed),
            Codec.BOOL.optionalFieldOf("continuous", true).forGetter(a -> a.continuous),
            Codec.doubleRange(0, 8).optionalFieldOf("collect_items_radius", 0.0).forGetter(a -> a.collectRadius),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(instance, DirectedMotionAbility::new));

    private final String mode;
    private final double range, minimumDistance, speed, collectRadius;
    private final boolean continuous;
    /**
     * The locked lunge target for each running instance, held as an entity UUID or a block
     * position. Weak keys let instances that are no longer referenced drop out.
     */
    private final Map<AbilityInstance<?>, Object> targets = new WeakHashMap<>();

    public DirectedMotionAbility(String mode, double range, double minimumDistance, double speed,
                                 boolean continuous, AbilityProperties properties, AbilityStateManager stateManager,
                                 List<EnergyBarUsage> energyBarUsages) {
        // Keeps the shorter signature working, with item collection turned off.
        this(mode, range, minimumDistance, speed, continuous, 0, properties, stateManager, energyBarUsages);
    }

    public DirectedMotionAbility(String mode, double range, double minimumDistance, double speed,
                                 boolean continuous, double collectRadius, AbilityProperties properties,
                                 AbilityStateManager stateManager,
                                 List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        // Unknown modes fail here, so move never has to handle them.
        if (!List.of("look", "wall", "lunge", "push", "pull", "stop", "stop_horizontal", "vertical").contains(mode))
            throw new IllegalArgumentException("Unknown motion mode " + mode);
        this.mode = mode; this.range = range; this.minimumDistance = minimumDistance;
        this.speed = speed; this.continuous = continuous; this.collectRadius = collectRadius;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.DIRECTED_MOTION.get(); }

    @Override public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        // A lunge locks only a target whose center is farther than minimum_distance from the
        // caster's center, so aiming at something already close starts no lunge.
        if (mode.equals("lunge")) {
            HitResult hit = Targeting.hit(entity, range);
            net.minecraft.world.phys.Vec3 center = Targeting.center(hit);
            if (center != null && center.distanceTo(Targeting.center(entity)) > minimumDistance)
                targets.put(instance, identity(hit));
        }
        // A non-continuous ability moves exactly once, on activation; tick skips it.
        if (!continuous) move(entity, instance);
    }

    /**
     * Entities are compared by UUID and blocks by an immutable copy of their position, so a later
     * raycast at the same thing compares equal. Misses and any other hits give null.
     */
    private static Object identity(HitResult hit) {
        if (hit instanceof EntityHitResult e) return e.getEntity().getUUID();
        return hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK ? b.getBlockPos().immutable() : null;
    }

    /**
     * Runs move on every enabled server tick, but only when continuous is set. Always returns
     * true.
     */
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (enabled && continuous && !entity.level().isClientSide()) move(entity, instance);
        return true;
    }

    private void move(LivingEntity entity, AbilityInstance<?> instance) {
        if (mode.equals("stop")) {
            // Halts all movement and clears fall distance.
            if (entity.getDeltaMovement().lengthSqr() > 0) motion(entity, net.minecraft.world.phys.Vec3.ZERO);
            // Fall distance is reset on every call, even when the entity was already still.
            entity.resetFallDistance();
            return;
        }
        if (mode.equals("vertical")) {
            // Replaces only the vertical velocity; horizontal velocity is kept.
            var v = entity.getDeltaMovement();
            // With continuous set, this pins the vertical speed to speed on every tick.
            motion(entity, new net.minecraft.world.phys.Vec3(v.x, speed, v.z));
            return;
        }
        if (mode.equals("stop_horizontal")) {
            // Stops only horizontal movement; vertical velocity (gravity) is kept.
            var velocity = entity.getDeltaMovement();
            // Nothing is sent when the entity is already still horizontally, so there is no packet
            // on every tick.
            if (velocity.x != 0 || velocity.z != 0)
                motion(entity, new net.minecraft.world.phys.Vec3(0, velocity.y, 0));
            return;
        }
        // Scales the unit look vector, so speed becomes the resulting velocity in blocks per tick;
        // a negative speed moves the caster backwards.
        if (mode.equals("look")) { motion(entity, entity.getLookAngle().scale(speed)); return; }
        // Each remaining mode needs this raycast, limited to range.
        HitResult hit = Targeting.hit(entity, range);
        if (mode.equals("pull")) {
            // The hit entity is pulled along the unit vector toward the caster. With the caster at
            // (0, 64, 0) and the target at (3, 64, 4), this gives (-0.6, 0, -0.8) times speed.
            if (hit instanceof EntityHitResult h) motion(h.getEntity(),
                    entity.position().subtract(h.getEntity().position()).normalize().scale(speed));
            // Items are gathered around the exact hit point after any block or entity hit. The box
            // is narrowed to a sphere, and each item is placed at the caster with zero velocity.
            if (collectRadius > 0 && hit.getType() != HitResult.Type.MISS)
                for (net.minecraft.world.entity.item.ItemEntity item : entity.level().getEntitiesOfClass(
                        net.minecraft.world.entity.item.ItemEntity.class,
                        new net.minecraft.world.phys.AABB(hit.getLocation(), hit.getLocation()).inflate(collectRadius),
                        i -> i.isAlive() && i.distanceToSqr(hit.getLocation()) <= collectRadius * collectRadius)) {
                    item.setPos(entity.position());
                    motion(item, net.minecraft.world.phys.Vec3.ZERO);
                }
        } else if (mode.equals("push") && hit instanceof EntityHitResult e) {
            // Push uses the caster's look direction, not the line between the two entities.
            motion(e.getEntity(), entity.getLookAngle().scale(speed));
        } else if (mode.equals("wall") && hit.getType() == HitResult.Type.BLOCK) {
            // Climbing works only while the raycast reaches a block within range. Fall distance is
            // reset on each push so the climb builds none up.
            motion(entity, entity.getLookAngle().scale(speed));
            entity.resetFallDistance();
        } else if (mode.equals("lunge") && targets.containsKey(instance) && targets.get(instance).equals(identity(hit))) {
            // The lunge continues only while the current raycast still hits the locked entity or
            // block, and it drives the caster toward that target's center at speed.
            net.minecraft.world.phys.Vec3 point = Targeting.center(hit);
            if (point != null) motion(entity, point.subtract(Targeting.center(entity)).normalize().scale(speed));
        }
    }

    /**
     * Sets the velocity and marks it with hurtMarked so the server passes it to clients tracking
     * the entity. A server player is also sent the motion packet directly, because its own client
     * moves it.
     */
    public static void motion(Entity entity, net.minecraft.world.phys.Vec3 velocity) {
        entity.setDeltaMovement(velocity); entity.hurtMarked = true;
        if (entity instanceof net.minecraft.server.level.ServerPlayer player)
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(entity));
    }

    /**
     * Clearing the lock means each new activation of a lunge must pick its target again.
     */
    @Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) { targets.remove(instance); }

    /**
     * Links CODEC to the registered serializer and documents each setting, including the item
     * collection radius and its default.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<DirectedMotionAbility> {
        @Override public MapCodec<DirectedMotionAbility> codec() { return CODEC; }

        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, DirectedMotionAbility> d, HolderLookup.Provider p) {
            d.add("mode", SettingType.simple("String"), "Selects the operation or effect mode."); d.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks."); d.addOptional("minimum_distance", SettingType.simple("Number"), "Minimum distance to the destination in blocks."); d.addOptional("speed", SettingType.simple("Number"), "Movement speed applied by this ability."); d.addOptional("continuous", SettingType.simple("Boolean"), "Apply movement continuously while enabled.");
            d.setDescription("Look-directed movement, vertical movement (preserves horizontal velocity), wall climbing, locked-target lunge, push, stop (all movement), or stop_horizontal (preserves gravity). Raycasts only while active; lunge targets clear on stop.");
            d.addOptional("collect_items_radius", TYPE_DOUBLE, "In pull mode, return dropped items within this radius of the actual hit point to the caster. Zero disables collection.", 0);
        }
    }
}

/*
 * Locks a living target when the ability starts and keeps applying biological interactions to it
 * until the lock breaks. On the server, `firstTick` limits its search to loaded terrain and picks
 * the looked-at entity. If `valid` accepts that entity, `firstTick` stores it and runs the attach
 * interaction once. `tick` checks the same target again on each tick and runs the channel
 * interaction at the set interval, and it hands off to `lastTick` when the ability is disabled or
 * the target becomes invalid. The target's entity id is copied into the `LOCKED_TARGET` component,
 * which `endpoint` reads to place a chain's end.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.combat.Targeting;
import net.fenvilia.power.ability.genetics.BiologicalInteractionAbility;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/// Locks one clear living target in range and repeats a configured biological interaction while held.
public final class BiologicalTetherAbility extends Ability {
    /**
     * Range defaults to 20 and is bounded to 0.1 through 128; chain defaults to 0 and
     * tick_interval to 1, while attach and channel are required.
     */
    public static final MapCodec<BiologicalTetherAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0.1, 128).optionalFieldOf("range", 20.0).forGetter(a -> a.range),
            Codec.intRange(0, 7).optionalFieldOf("chain", 0).forGetter(a -> a.chain),
            Codec.intRange(1, 1200).optionalFieldOf("tick_interval", 1).forGetter(a -> a.interval),
            BiologicalInteractionAbility.Interaction.CODEC.fieldOf("attach").forGetter(a -> a.attach),
            BiologicalInteractionAbility.Interaction.CODEC.fieldOf("channel").forGetter(a -> a.channel),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, BiologicalTetherAbility::new));
    private final double range; public final int chain; private final int interval;
    private final BiologicalInteractionAbility.Interaction attach, channel;
    /**
     * Holds the server-side lock per ability instance; weak keys and weak references mean this map
     * keeps neither the instance nor the target alive.
     */
    private final Map<AbilityInstance<?>, WeakReference<LivingEntity>> targets = new WeakHashMap<>();
    public BiologicalTetherAbility(double range, int chain, int interval, BiologicalInteractionAbility.Interaction attach,
            BiologicalInteractionAbility.Interaction channel, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> u) {
        super(p, s, u); this.range = range; this.chain = chain; this.interval = interval; this.attach = attach; this.channel = channel;
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.BIOLOGICAL_TETHER.get(); }
    /**
     * -1 marks that no target is locked.
     */
    @Override public void registerDataComponents(DataComponentMap.Builder b) { super.registerDataComponents(b); b.set(FenviliaAbilities.LOCKED_TARGET.get(), -1); }
    public void firstTick(LivingEntity user, AbilityInstance<?> i) {
        if (user.level().isClientSide() || PreventActionsAbility.blocked(user)) return;
        var eye = user.getEyePosition(); double searchRange = range;
        // Walks the look direction in steps of 0.5 and stops at the first unloaded chunk. With
        // range 20 and an unloaded sample at 7.5, the search range becomes 7.
        for (double d = 0; d <= range; d += .5) if (!user.level().hasChunkAt(BlockPos.containing(eye.add(user.getLookAngle().scale(d))))) {
            searchRange = Math.max(0, d - .5); break;
        }
        // An unloaded chunk at the eye itself gives 0, and no lock is attempted.
        if (searchRange < .1) return;
        if (Targeting.hit(user, searchRange) instanceof EntityHitResult h && h.getEntity() instanceof LivingEntity target && valid(user, target)) {
            targets.put(i, new WeakReference<>(target)); i.set(FenviliaAbilities.LOCKED_TARGET.get(), target.getId());
            BiologicalInteractionAbility.interact(user, target, attach);
        }
    }
    private boolean valid(LivingEntity user, LivingEntity target) {
        // Also fails once the user is blocked or dead, so the same check ends a tether that is
        // already running.
        if (target == user || !target.isAlive() || target.isRemoved() || target.level() != user.level()
                || PreventActionsAbility.blocked(user) || !user.isAlive()) return false;
        var point = target.getBoundingBox().getCenter(); var eye = user.getEyePosition();
        if (eye.distanceToSqr(point) > range * range) return false;
        // Checks chunks about every 2 blocks along the line, both ends included: a 7-block line
        // gives 4 steps and 5 sample points.
        int samples = Math.max(1, (int) Math.ceil(eye.distanceTo(point) / 2));
        for (int step = 0; step <= samples; step++) if (!user.level().hasChunkAt(BlockPos.containing(
            eye.lerp(point, step / (double) samples)))) return false;
        // Any collider block between the eye and the target's center fails the check; fluids do
        // not.
        return user.level().clip(new ClipContext(user.getEyePosition(), point, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, user)).getType() == HitResult.Type.MISS;
    }
    @Override public boolean tick(LivingEntity user, AbilityInstance<?> i, boolean enabled) {
        if (user.level().isClientSide()) return true;
        if (!enabled) { lastTick(user, i); return true; }
        var ref = targets.get(i); var target = ref == null ? null : ref.get();
        // A lost or invalid target releases the lock, and `tick` never picks a new one, so the
        // tether stays idle until it is activated again.
        if (target == null || !valid(user, target)) { lastTick(user, i); return true; }
        // Channel runs when the enabled-tick count is a multiple of the interval, but never on the
        // first enabled tick: with interval 5 it runs on ticks 5, 10 and 15, and with interval 1
        // from tick 2.
        if (i.getEnabledTicks() > 1 && i.getEnabledTicks() % interval == 0) BiologicalInteractionAbility.interact(user, target, channel);
        return true;
    }
    public void lastTick(LivingEntity user, AbilityInstance<?> i) {
        // The component is written only when a target is set, which avoids a change that would do
        // nothing.
        targets.remove(i); if (!user.level().isClientSide() && i.getOrDefault(FenviliaAbilities.LOCKED_TARGET.get(), -1) != -1)
            i.set(FenviliaAbilities.LOCKED_TARGET.get(), -1);
    }
    /// Returns the center of the living target locked by an enabled tether on the given chain, or null.
    public static Vec3 endpoint(LivingEntity user, int chain) {
        // Returns the first enabled tether on this chain whose stored id resolves to a living
        // entity that is still alive.
        for (var i : AbilityLookup.instances(user, BiologicalTetherAbility.class)) if (i.isEnabled() && i.getAbility().chain == chain) {
            var entity = user.level().getEntity(i.getOrDefault(FenviliaAbilities.LOCKED_TARGET.get(), -1));
            if (entity instanceof LivingEntity living && living.isAlive()) return living.getBoundingBox().getCenter();
        } return null;
    }
    public static final class Serializer extends FenviliaAbilitySerializer<BiologicalTetherAbility> {
        public MapCodec<BiologicalTetherAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability,BiologicalTetherAbility> b, HolderLookup.Provider p) {
            b.setDescription("Locks a living target on activation and sustains an occluded biological contact while held. Shares donor-owned interactions; target synchronization is native and transient. Breaking sight/range or releasing ends contact without reacquiring or repeating attach damage.");
            b.addOptional("range", TYPE_DOUBLE, "Maximum loaded range.", 20);
            b.addOptional("chain", TYPE_INT, "Native appendage chain.", 0);
            b.addOptional("tick_interval", TYPE_INT, "Channel interval in ticks.", 1);
            b.add("attach", TYPE_ANY, "Shared biological interaction, once on attachment."); b.add("channel", TYPE_ANY, "Shared biological interaction while linked.");
        }
    }
}

/*
 * Throws a configured item at incoming projectiles on the server so that the item meets them in
 * flight. Each eligible tick it resolves a throw ability for one side and scans nearby foreign
 * projectiles, nearest first. It rejects projectiles that are slow, moving away or passing more
 * than 3 blocks wide. It then tries arrival times of 1 to 20 ticks by simulating the throw, and
 * launches along the aim with the smallest miss. A per-instance session holds the next allowed
 * game time and the targets already engaged, and at most one throw leaves per tick.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.ThrownItem;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.weapon.ThrowPhysics;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class AutoInterceptAbility extends Ability {
    /**
     * Range is 0.1–64 blocks (default 10) and interval is 1–1200 ticks (default 2); the two throw
     * references and the condition are required.
     */
    public static final MapCodec<AutoInterceptAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("left_throw").forGetter(a -> a.leftThrow), Codec.STRING.fieldOf("right_throw").forGetter(a -> a.rightThrow),
            Codec.doubleRange(0.1, 64).optionalFieldOf("range", 10.0).forGetter(a -> a.range), Codec.intRange(1, 1200).optionalFieldOf("interval", 2).forGetter(a -> a.interval),
            Condition.CODEC.fieldOf("throw_condition").forGetter(a -> a.condition),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, AutoInterceptAbility::new));

    /**
     * next is the first game time at which another launch may be tried; pending maps each engaged
     * projectile's UUID to the UUID of the item thrown at it.
     */
    private static final class Session { long next; final Map<UUID, UUID> pending = new HashMap<>(); }
    private final String leftThrow, rightThrow;
    private final double range;
    private final int interval;
    private final Condition condition;
    /**
     * Keyed weakly by ability instance, so a session can be collected once its instance is no
     * longer referenced elsewhere.
     */
    private final Map<AbilityInstance<?>, Session> sessions = new WeakHashMap<>();

    public AutoInterceptAbility(String leftThrow, String rightThrow, double range, int interval, Condition condition, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.leftThrow = leftThrow; this.rightThrow = rightThrow; this.range = range; this.interval = interval; this.condition = condition;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.AUTO_INTERCEPT.get(); }
    @Override
    public boolean tick(LivingEntity user, AbilityInstance<?> instance, boolean enabled) {
        // Disabling drops the session, which clears both the cooldown and the engaged targets.
        if (!enabled) { sessions.remove(instance); return true; }
        if (!(user.level() instanceof ServerLevel level) || !condition.test(DataContext.forAbility(user, instance))) return true;
        Session session = sessions.computeIfAbsent(instance, k -> new Session());
        if (level.getGameTime() < session.next) return true;
        // An entry is released once either its target or its thrown item can no longer be found in
        // this level, so a surviving projectile can be targeted again.
        session.pending.entrySet().removeIf(e -> level.getEntity(e.getKey()) == null || level.getEntity(e.getValue()) == null);
        // offLeft is true when the main arm is right, so the off-hand side is tried first and the
        // main-hand side second.
        boolean offLeft = user.getMainArm() != HumanoidArm.LEFT;
        for (boolean left : new boolean[]{offLeft, !offLeft}) {
            AbilityInstance<?> shot = AbilityReference.parse(left ? leftThrow : rightThrow).getInstance(user);
            // A side is skipped unless its reference resolves to an item throw ability that
            // reports itself available.
            if (shot == null || !(shot.getAbility() instanceof ItemThrowAbility ability) || !ability.available(user)) continue;
            List<Projectile> candidates = level.getEntitiesOfClass(Projectile.class, user.getBoundingBox().inflate(range), p -> p.isAlive() && p.getOwner() != user && p.distanceToSqr(user) <= range * range && !session.pending.containsKey(p.getUUID()));
            candidates.sort(Comparator.comparingDouble(p -> p.distanceToSqr(user)));
            for (Projectile target : candidates) {
                Vec3 v = target.getDeltaMovement(), toward = user.getBoundingBox().getCenter().subtract(target.position());
                // Projectiles slower than 0.01 blocks per tick (squared speed under 1.0e-4) or
                // moving away from the user's centre are ignored.
                if (v.lengthSqr() < 1.0e-4 || v.dot(toward) <= 0) continue;
                // closest is the tick at which the straight path passes nearest the centre,
                // clamped to 0–20. For example, v=(1,0,0) with the centre 5 ahead and 2 aside
                // gives 5 and a squared gap of 4, which passes the 9 (3-block) check below.
                double closest = Math.clamp(toward.dot(v)/v.lengthSqr(), 0, 20);
                if (target.position().add(v.scale(closest)).distanceToSqr(user.getBoundingBox().getCenter()) > 9) continue;
                Vec3 origin = ThrownItem.origin(user, left); Vec3 best = null; double error = Double.MAX_VALUE;
                // Each arrival tick t aims at where the target will be after t ticks, assuming it
                // keeps its current velocity.
                for (int t = 1; t <= 20; t++) {
                    Vec3 point = target.position().add(v.scale(t));
                    // Only the direction of the aimed velocity is kept; the origin is recomputed
                    // for that direction and the speed is reset to the profile's.
                    Vec3 aim = ThrowPhysics.aimedVelocity(origin, point, ability.profile).normalize(), p=ThrownItem.origin(user,left,aim), m=aim.scale(ability.profile.speed());
                    // Simulate the throw tick by tick, stopping at unloaded chunks or blocks, and keep the closest approach to the target.
                    double miss = Double.MAX_VALUE;
                    for (int step=0; step<t; step++) {
                        m = ThrowPhysics.step(m, ability.profile.gravity(), false);
                        Vec3 end=p.add(m);
                        if (!level.hasChunkAt(BlockPos.containing(end)) || level.clip(new ClipContext(p,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,user)).getType()!=HitResult.Type.MISS) break;
                        // relative and delta are the thrown item's position and velocity relative
                        // to the target over this tick, and fraction is where within the tick
                        // their gap is smallest.
                        Vec3 relative=p.subtract(target.position().add(v.scale(step))), delta=m.subtract(v);
                        double fraction=Math.clamp(-relative.dot(delta)/Math.max(1.0e-5,delta.lengthSqr()),0,1);
                        // If the first step is blocked, miss stays at Double.MAX_VALUE and this t
                        // can never be chosen.
                        miss=Math.min(miss, relative.add(delta.scale(fraction)).lengthSqr()); p=end;
                    }
                    if (miss<error){error=miss; best=aim;}
                }
                // A squared miss above 0.5 (about 0.71 blocks) rejects this target and moves on to
                // the next-nearest one.
                if (best == null || error > 0.5) continue;
                ThrownItem launched = ability.launch(user, shot, best);
                // A successful launch records the pair, starts the cooldown and ends the tick; if
                // launch returns null, the next target is tried.
                if (launched != null) { session.pending.put(target.getUUID(), launched.getUUID()); session.next = level.getGameTime() + interval; return true; }
            }
        }
        return true;
    }
    /**
     * Ending the ability also drops its session.
     */
    @Override public void lastTick(LivingEntity user, AbilityInstance<?> instance) { sessions.remove(instance); }

    public static final class Serializer extends FenviliaAbilitySerializer<AutoInterceptAbility> {
        @Override public MapCodec<AutoInterceptAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, AutoInterceptAbility> b, HolderLookup.Provider p) {
            b.add("left_throw", SettingType.simple("String"), "Ability used for a left-hand throw.");
            b.add("right_throw", SettingType.simple("String"), "Ability used for a right-hand throw.");
            b.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            b.addOptional("interval", SettingType.simple("Integer"), "Ticks between consecutive updates.");
            b.add("throw_condition", SettingType.simple("Condition"), "Condition required before intercepting and throwing.");
            b.setDescription("Automatically launch a configured item_throw from an occupied offhand, falling back to main hand, toward approaching projectiles. Own/outgoing projectiles and blocked paths are ignored. left_throw/right_throw are full ability references; throw_condition gates each launch (for example stamina). range defaults to 10, interval to 2 ticks. Success actions remain on the corresponding item_throw.");
        }
    }
}

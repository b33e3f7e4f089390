/*
 * Turns a thrown or melee-hit living target into a short-lived battering ram that breaks the
 * blocks it runs into. A target is armed in one of two ways: firstTick releases it from a
 * referenced TargetHoldAbility and pushes it along the caster's look direction, or a direct melee
 * hit lands from an entity with an enabled on_melee instance. Arming records a Reaction in a
 * static per-server map. The server tick and beforeMove then feed the target's movement into
 * impact, which sweeps ahead and calls BlockDestruction. registerEvents must be called once, or
 * melee arming, ticking and the cleanup on server stop never happen.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.context.DataContextKeys;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ImpactLaunchAbility extends Ability {
    /**
     * Ranges are enforced on decode: throw_speed 0 to 10 (default 5), duration_ticks 1 to 1200
     * (default 20), delay_ticks 0 to 1200 (default 3). Impacts only happen at ages from delay up
     * to but excluding duration, so a delay at or above the duration expires without breaking
     * anything.
     */
    public static final MapCodec<ImpactLaunchAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("on_melee", false).forGetter(a -> a.melee),
            AbilityReference.CODEC.optionalFieldOf("hold_ability").forGetter(a -> a.hold),
            Codec.doubleRange(0, 10).optionalFieldOf("throw_speed", 5.0D).forGetter(a -> a.speed),
            Codec.intRange(1, 1200).optionalFieldOf("duration_ticks", 20).forGetter(a -> a.duration),
            Codec.intRange(0, 1200).optionalFieldOf("delay_ticks", 3).forGetter(a -> a.delay),
            FloatValueHolder.CODEC.optionalFieldOf("block_strength", new FloatValueHolder(3F)).forGetter(a -> a.strength),
            DestructionShape.CODEC.optionalFieldOf("shape", new DestructionShape("sphere", 3D, 3D, 3D)).forGetter(a -> a.shape),
            DestructionPolicy.CODEC.optionalFieldOf("policy", new DestructionPolicy(false, false, 128, 0.05F)).forGetter(a -> a.policy),
            Action.LIST_CODEC.optionalFieldOf("impact_actions", List.of()).forGetter(a -> a.impacts),
            Action.LIST_CODEC.optionalFieldOf("launch_actions", List.of()).forGetter(a -> a.launch),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, ImpactLaunchAbility::new));

    private final boolean melee;
    private final Optional<AbilityReference> hold;
    private final double speed;
    private final int duration;
    private final int delay;
    private final FloatValueHolder strength;
    private final DestructionShape shape;
    private final DestructionPolicy policy;
    private final List<Action> impacts, launch;

    public ImpactLaunchAbility(boolean melee, Optional<AbilityReference> hold, double speed, int duration, int delay, FloatValueHolder strength, DestructionShape shape, DestructionPolicy policy, List<Action> impacts, List<Action> launch, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.melee = melee;
        this.hold = hold;
        this.speed = speed;
        this.duration = duration;
        this.delay = delay;
        this.strength = strength;
        this.shape = shape;
        this.policy = policy;
        this.impacts = List.copyOf(impacts);
        this.launch = List.copyOf(launch);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.IMPACT_LAUNCH.get();
    }

    /**
     * Runs only on the server and only when hold_ability is set; a missing instance, or one whose
     * ability is not a TargetHoldAbility, releases and throws nothing.
     */
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (!(entity.level() instanceof ServerLevel) || hold.isEmpty())
            return;

        AbilityInstance<?> holdInstance = hold.get().getInstance(entity, instance.getPowerInstance());
        if (holdInstance == null || !(holdInstance.getAbility() instanceof TargetHoldAbility holder))
            return;

        // Each released target that is alive and in the caster's level is armed before it is
        // pushed, so its first position snapshot is the pre-throw spot. The push is the unit look
        // vector times throw_speed: speed 5 looking along +X gives (5, 0, 0).
        for (LivingEntity target : holder.releaseAll(holdInstance)) {
            if (target.isAlive() && target.level() == entity.level()) {
                arm(entity, target, DataContext.forAbility(entity, instance));
                DirectedMotionAbility.motion(target, entity.getLookAngle().scale(speed));
            }
        }
    }

    /**
     * Launch actions run even if they kill the target, but only a target still alive afterwards
     * gets a Reaction. Re-arming replaces the entry and restarts its timer, and block_strength is
     * evaluated once here and stored as the hardness.
     */
    public void arm(LivingEntity caster, LivingEntity target, DataContext context) {
        if (!(target.level() instanceof ServerLevel level)) return;
        Action.runList(launch, DataContext.forEntity(target));

        if (!target.isAlive()) return;
        REACTIONS.computeIfAbsent(level.getServer(), server -> new WeakHashMap<>()).put(target, new Reaction(this, new WeakReference<>(caster), level, level.getGameTime(), strength.get(context), target.position()));
    }
    /**
     * Weak keys on both the server and each target let entries vanish once those objects are
     * collected; a target holds at most one Reaction.
     */
    private static final Map<MinecraftServer, Map<LivingEntity, Reaction>> REACTIONS = new WeakHashMap<>();
    /**
     * The caster is held weakly so an armed target never keeps it alive; previous is the target
     * position at the last sample taken by tick.
     */
    private record Reaction(ImpactLaunchAbility ability, WeakReference<LivingEntity> caster, ServerLevel level, long start, float hardness, Vec3 previous) {}

    /**
     * Iterates a copy of the keys because entries are removed or replaced inside the loop.
     * Example: armed at game time 100 with delay 3 and duration 20, samples run at ages 3, 6, 9,
     * 12, 15 and 18, and the entry is dropped at age 20.
     */
    public static void tick(MinecraftServer server) {
        Map<LivingEntity, Reaction> reactions = REACTIONS.get(server);
        if (reactions == null) return;
        for (LivingEntity target : List.copyOf(reactions.keySet())) {
            Reaction r = reactions.get(target);
            if (r == null) {
                continue;
            }
            ImpactLaunchAbility a = r.ability;
            LivingEntity caster = r.caster.get();
            long age = r.level.getGameTime() - r.start;
            if (!target.isAlive() || target.isRemoved() || target.level() != r.level || age >= a.duration || caster == null || caster.isRemoved()) {
                reactions.remove(target);
                continue;
            }
            if (age >= a.delay && age % 3 == 0) {
                // The new snapshot is stored before impact while r keeps the old position, so
                // movement measures the displacement over the last three ticks.
                reactions.put(target, new Reaction(a, r.caster, r.level, r.start, r.hardness, target.position()));
                Vec3 movement = target.position().subtract(r.previous);
                // A displacement under 0.01 blocks (squared length 0.0001) counts as standing
                // still, so the current velocity is used instead.
                if (movement.lengthSqr() < 0.0001) {
                    movement = target.getDeltaMovement();
                }
                impact(target, r, movement);
            }
        }
        if (reactions.isEmpty()) {
            REACTIONS.remove(server);
        }
    }

    /**
     * Uses the movement passed in directly, with the same age window as tick (delay inclusive,
     * duration exclusive) but no three-tick spacing; expired entries are left for tick to remove.
     */
    public static void beforeMove(LivingEntity target, Vec3 movement) {
        if (!(target.level() instanceof ServerLevel level)) return;
        Map<LivingEntity, Reaction> reactions = REACTIONS.get(level.getServer());
        Reaction reaction = reactions == null ? null : reactions.get(target);
        if (reaction == null) return;
        long age = level.getGameTime() - reaction.start;
        if (age >= reaction.ability.delay && age < reaction.ability.duration) {
            impact(target, reaction, movement);
        }
    }

    private static void impact(LivingEntity target, Reaction r, Vec3 movement) {
        LivingEntity caster = r.caster.get();
        if (caster == null || movement.lengthSqr() < 0.0001 || target.level() != r.level)
            return;

        // Cheap precheck: the bounding box swept by twice the movement must collide with something
        // before any block is probed.
        if (r.level.noCollision(target,
                        target.getBoundingBox().expandTowards(movement.scale(2D))))
            return;

        Vec3 direction = movement.normalize();
        // Reach is twice the movement length clamped to 0.75..32 blocks: a movement of 0.2 gives
        // 0.75, a movement of 5 gives 10.
        double distance = Math.min(32D, Math.max(0.75D, movement.length() * 2D));

        // Probes step 0.5 blocks from the box center, so a reach of 10 tries 21 points and a reach
        // of 0.75 tries two. The first probe that destroys any block runs impact_actions once, at
        // the first destroyed block and its center, then ends the sweep.
        for (double distanceTraveled = 0D; distanceTraveled <= distance; distanceTraveled += 0.5D) {
            Vec3 center = target.getBoundingBox().getCenter()
                    .add(direction.scale(distanceTraveled));
            BlockDestruction.Result result = BlockDestruction.apply(r.level, caster, center, direction, r.ability.shape, r.hardness, r.ability.policy);
            if (result.destroyed() > 0) {
                Action.runList(r.ability.impacts, DataContext.forEntity(target).with(DataContextKeys.BLOCK_POS, result.firstDestroyed()).with(DataContextKeys.POSITION, Vec3.atCenterOf(result.firstDestroyed())));
                break;
            }
        }
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((
                LivingDamageEvent.Post event) -> {
                if (event.getInflictedDamage() <= 0)
                return;

            // Requires a living attacker that is also the direct entity, which rules out
            // projectiles and other indirect sources.
            if (!(event.getSource().getEntity() instanceof LivingEntity attacker)
                    || event.getSource().getDirectEntity() != attacker
                    || attacker.level().isClientSide()) return;

            DamageSource source = event.getSource();

            if (!source.is(DamageTypes.PLAYER_ATTACK)
                    && !source.is(DamageTypes.MOB_ATTACK)) return;

            // Every enabled on_melee instance whose enabling condition passes arms the victim;
            // with several, each runs its launch actions and the last one's Reaction stays.
            for (AbilityInstance<ImpactLaunchAbility> instance : AbilityLookup.enabledInstances(attacker, FenviliaAbilities.IMPACT_LAUNCH.get())) {
                ImpactLaunchAbility a = instance.getAbility();
                DataContext context = DataContext.forAbility(attacker, instance);
                if (a.melee && a.getStateManager().getEnablingHandler().check(attacker, instance, context)) {
                    a.arm(attacker, event.getEntity(), context);
                }
            }});
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick(e.getServer()));
        // Server stop drops that server's whole map of armed targets.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> REACTIONS.remove(e.getServer()));
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ImpactLaunchAbility> {
        public MapCodec<ImpactLaunchAbility> codec() { return CODEC; }

        public void addDocumentation(CodecDocumentationBuilder<Ability, ImpactLaunchAbility> b, HolderLookup.Provider p) {
            b.setDescription("Arms a short-lived impact reaction on a successfully melee-hit target (on_melee), or releases and throws the actual target from hold_ability. launch_actions run once on the actual recipient in both modes. Only armed targets are updated. Collisions along the recipient's actual movement use shared destruction, protections and gamerule; impact_actions only run after blocks break. Dynamic block_strength is evaluated on the caster at launch. Use delay_ticks=0 for immediate collision clearing.");
            for (String field : new String[]{"on_melee", "hold_ability", "throw_speed", "duration_ticks", "delay_ticks", "block_strength", "shape", "policy", "launch_actions", "impact_actions"})
                b.add(field, SettingType.simple("value"), "Optional launch/reaction setting: " + field);
        }
    }
}

/*
 * Spawns an invisible armor-stand anchor ahead of the caster, or adopts an armor-stand caster when
 * self_anchor is set. On each enabled tick it pulls, lifts, damages, levitates and runs actions on
 * living entities inside a sphere around that anchor. firstTick creates or adopts the anchor and
 * records it per ability instance, tick looks it up and calls affect, and lastTick unmaps it and
 * either discards it or moves it to the static aftermath list. Listeners added by registerEvents
 * keep applying affect to lingering anchors until their deadline, and the shared anchor tag keeps
 * anchors out of every vortex's targets.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class VortexAbility extends Ability {
    /**
     * Optional tuning of the field. Decoding rejects an action_interval under 1, so the modulo in
     * affect does not divide by zero for decoded settings. actionRadius can only narrow the action
     * area, because targets are already limited to the outer radius.
     */
    public record Field(boolean levitation, String excluded, int interval, List<Action> actions, boolean marker, boolean selfAnchor, double actionRadius) {
        /**
         * Matches every codec default, so an omitted field key behaves like an empty field object.
         */
        public static final Field DEFAULT = new Field(true, "", 1, List.of(), false, false, 64);

        public static final Codec<Field> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("levitation", true).forGetter(Field::levitation),
                Codec.STRING.optionalFieldOf("excluded_entity_tag", "").forGetter(Field::excluded),
                Codec.intRange(1, 1200).optionalFieldOf("action_interval", 1).forGetter(Field::interval),
                Action.LIST_CODEC.optionalFieldOf("target_actions", List.of()).forGetter(Field::actions),
                Codec.BOOL.optionalFieldOf("marker", false).forGetter(Field::marker),
                Codec.BOOL.optionalFieldOf("self_anchor", false).forGetter(Field::selfAnchor),
                Codec.doubleRange(0, 64).optionalFieldOf("action_radius", 64.0).forGetter(Field::actionRadius)
        ).apply(i, Field::new));
    }

    /**
     * visual_power is the only required key and every other setting falls back to the default
     * shown. Out-of-range numbers fail decoding; for example, radius 80 is outside the 0 to 64
     * range.
     */
    public static final MapCodec<VortexAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0, 64).optionalFieldOf("radius", 15.0).forGetter(a -> a.radius),
            Codec.doubleRange(0, 16).optionalFieldOf("spawn_distance", 5.0).forGetter(a -> a.distance),
            Codec.doubleRange(0, 2).optionalFieldOf("pull_speed", 0.1).forGetter(a -> a.pull),
            Codec.doubleRange(0, 16).optionalFieldOf("lift", 7.0).forGetter(a -> a.lift),
            Codec.floatRange(0, 1000).optionalFieldOf("damage", 4f).forGetter(a -> a.damage),
            Codec.doubleRange(0, 16).optionalFieldOf("orbit_radius", 0.0).forGetter(a -> a.orbitRadius),
            Codec.doubleRange(-360, 360).optionalFieldOf("orbit_degrees_per_tick", 72.0).forGetter(a -> a.orbitSpeed),
            Codec.intRange(0, 24_000).optionalFieldOf("linger_ticks", 0).forGetter(a -> a.linger),
            Identifier.CODEC.fieldOf("visual_power").forGetter(a -> a.visualPower),
            Field.CODEC.optionalFieldOf("field", Field.DEFAULT).forGetter(a -> a.field),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, (radius, distance, pull, lift, damage, orbitRadius, orbitSpeed, linger, visualPower, field, properties, state, energy) -> new VortexAbility(radius, distance, pull, lift, damage, orbitRadius, orbitSpeed, linger, visualPower, field, properties, state, energy)));
    /**
     * Distances are in blocks and orbitSpeed is in degrees per tick; affect compares squared
     * distances, so radius is squared before comparing.
     */
    private final double radius, distance, pull, lift, orbitRadius, orbitSpeed;
    private final float damage;
    private final Identifier visualPower;
    private final int linger;
    private final Field field;
    /**
     * One lingering vortex: the ability whose settings affect uses, the anchor to keep working
     * from, the caster credited for damage, and the game time at which it ends.
     */
    private record Aftermath(VortexAbility ability, ArmorStand anchor, LivingEntity owner, long until) {}
    /**
     * Static and shared by every VortexAbility, so a lingering anchor outlives the activation that
     * made it; only the two listeners from registerEvents remove entries.
     */
    private static final List<Aftermath> AFTERMATH = new ArrayList<>();
    /**
     * Holds one anchor per activation; weak keys let an entry go once its AbilityInstance is no
     * longer referenced elsewhere.
     */
    private final Map<AbilityInstance<?>, ArmorStand> anchors = new WeakHashMap<>();

    /**
     * Uses Field.DEFAULT, giving the same settings as an omitted field key.
     */
    public VortexAbility(double radius, double distance, double pull, double lift, float damage, double orbitRadius, double orbitSpeed, int linger, Identifier visualPower, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        this(radius, distance, pull, lift, damage, orbitRadius, orbitSpeed, linger, visualPower, Field.DEFAULT, p, s, e);
    }

    public VortexAbility(double radius, double distance, double pull, double lift, float damage,
            double orbitRadius, double orbitSpeed, int linger, Identifier visualPower,
            Field field, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.radius = radius;
        this.distance = distance;
        this.pull = pull;
        this.lift = lift;
        this.damage = damage;
        this.visualPower = visualPower;
        this.orbitRadius = orbitRadius;
        this.orbitSpeed = orbitSpeed;
        this.linger = linger;
        this.field = field;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.VORTEX.get();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Anchors exist only on the server, so on a client no anchor is mapped and lastTick finds
        // nothing to remove.
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Self-anchor mode spawns nothing. An armor-stand caster becomes its own anchor and is
        // tagged so affect skips it; any other caster gets no mapping, so tick does nothing for
        // it.
        if (field.selfAnchor) {
            if (entity instanceof ArmorStand anchor) {
                anchor.addTag("fenvilia.vortex_visual");
                anchors.put(instance, anchor);
            }
            return;
        }
        // Clears any anchor still mapped to this instance first, so a restart does not leave the
        // old stand behind; that stand is discarded or queued to linger like on a normal stop.
        lastTick(entity, instance);
        // The look vector is flattened to the horizontal plane, so the anchor sits level with the
        // caster's feet; facing east with distance 5 puts it five blocks east at the same height.
        Vec3 direction = entity.getLookAngle().multiply(1, 0, 1).normalize();
        Vec3 center = entity.position().add(direction.scale(distance));
        ArmorStand anchor = new ArmorStand(level, center.x, center.y, center.z);
        // Marker mode loads a tag holding only the Marker flag, then sets the center again and
        // disables physics so the stand stays where it was placed.
        if (field.marker) {
            CompoundTag data = new CompoundTag();
            data.putBoolean("Marker", true);
            anchor.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
            anchor.setPos(center);
            anchor.noPhysics = true;
        }
        anchor.setInvisible(true);
        anchor.setInvulnerable(true);
        anchor.setNoGravity(true);
        // affect checks this tag to skip anchors, including the anchors of other vortices.
        anchor.addTag("fenvilia.vortex_visual");
        level.addFreshEntity(anchor);
        GeneticPowers.setPower(anchor, visualPower.toString(), true);
        anchors.put(instance, anchor);

    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Always returns true; a missing or dead anchor just makes the tick do nothing.
        if (!enabled || !(entity.level() instanceof ServerLevel level)) return true;
        ArmorStand anchor = anchors.get(instance);
        if (anchor == null || !anchor.isAlive()) return true;
        // The orbit angle grows with enabled ticks. At 72 degrees per tick the caster goes round a
        // full circle every 5 ticks, orbitRadius blocks from the anchor and at the anchor's
        // height; a negative speed turns the other way.
        if (orbitRadius > 0) {
            double angle = Math.toRadians(instance.getEnabledTicks() * orbitSpeed);
            entity.teleportTo(anchor.getX() + Math.cos(angle) * orbitRadius, anchor.getY(), anchor.getZ() + Math.sin(angle) * orbitRadius);
        }
        affect(level, anchor, entity);
        return true;
    }

    private void affect(ServerLevel level, ArmorStand anchor, LivingEntity entity) {
        // The box query is only a coarse cut, and the squared-distance test turns it into a sphere
        // around the anchor. The caster, the anchor, dead entities, tagged anchors and entities
        // carrying a non-empty excluded tag are never affected.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, anchor.getBoundingBox().inflate(radius),
                t -> t != entity && t != anchor && t.isAlive() && !t.entityTags().contains("fenvilia.vortex_visual")
                        && (field.excluded.isEmpty() || !t.entityTags().contains(field.excluded))
                        && t.distanceToSqr(anchor) <= radius * radius)) {
            // d is a squared distance, so the thresholds 4, 36 and 49 mean 2, 6 and 7 blocks.
            double d = target.distanceToSqr(anchor);
            // Beyond 2 blocks a target is pushed toward the center at pull speed. Inside 2 blocks
            // it is moved straight up; lift 7 puts it 7 blocks higher, outside the core, so the
            // next tick pulls it back in.
            if (d > 4 && pull > 0) DirectedMotionAbility.motion(target, anchor.position().subtract(target.position()).normalize().scale(pull));
            else if (d <= 4 && lift > 0) target.teleportTo(target.getX(), target.getY() + lift, target.getZ());
            // Applied on every tick the target is within 6 blocks, using an explosion source with
            // the caster as both the direct and the responsible entity.
            if (d <= 36 && damage > 0) target.hurtServer(level, entity.damageSources().explosion(entity, entity), damage);
            // Levitation II for 60 ticks is given only when the caster's tick count is a multiple
            // of 41, so about every two seconds rather than every tick.
            if (field.levitation && d <= 49 && entity.tickCount % 41 == 0) target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 60, 1));
            // Timed by the anchor's tick count: with interval 20 the actions run once every 20
            // anchor ticks for each target inside actionRadius.
            if (d <= field.actionRadius * field.actionRadius && anchor.tickCount % field.interval == 0)
                Action.runList(field.actions, DataContext.forEntity(target));
        }
    }


    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Removing the entry means a second call for the same instance finds nothing, which
        // firstTick relies on when it clears an earlier anchor.
        ArmorStand anchor = anchors.remove(instance);
        // A self-anchor is the caster itself, so it is only unmapped and never discarded.
        if (anchor == null || field.selfAnchor) return;
        // Only non-Mob casters with linger above zero keep the anchor. For example, linger 100
        // stopped at game time 1000 keeps working until 1100.
        if (linger > 0 && !(entity instanceof Mob) && anchor.level() instanceof ServerLevel level)
            AFTERMATH.add(new Aftermath(this, anchor, entity, level.getGameTime() + linger));
        else anchor.discard();
    }

    /**
     * Each call adds another pair of listeners, so calling it twice would apply lingering effects
     * twice per tick.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> AFTERMATH.removeIf(effect -> {
            // Entries whose anchor belongs to a different server are kept for that server's own
            // tick.
            if (!(effect.anchor.level() instanceof ServerLevel level) || level.getServer() != e.getServer())
                return false;
            // An entry ends when its anchor is dead, its block position is no longer loaded, or
            // its deadline is reached; the anchor is then discarded and the entry is dropped.
            if (!effect.anchor.isAlive() || !level.isLoaded(effect.anchor.blockPosition())
                    || level.getGameTime() >= effect.until) {
                effect.anchor.discard();
                return true;
            }
            // A lingering entry runs the same affect as a live vortex and credits the original
            // caster.
            effect.ability.affect(level, effect.anchor, effect.owner);
            return false;
        }));
        // On server stop that server's entries are dropped without discarding their anchors.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> AFTERMATH.removeIf(effect ->
                effect.anchor.level().getServer() == event.getServer()));
    }

    /**
     * Supplies CODEC for decoding and describes each JSON key for the generated documentation.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<VortexAbility> {
        @Override
        public MapCodec<VortexAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, VortexAbility> b, HolderLookup.Provider p) {
            b.setDescription("Owned, fixed-position vortex. Radius, pull, lift, damage and Palladium visual power are JSON-configurable. Runs only while active; its own anchor is removed on stop.");
            b.add("radius", TYPE_DOUBLE, "Pull radius in blocks; defaults to 15.");
            b.add("spawn_distance", TYPE_DOUBLE, "Horizontal distance ahead of the caster; defaults to 5.");
            b.add("pull_speed", TYPE_DOUBLE, "Velocity toward the center; defaults to 0.1.");
            b.add("lift", TYPE_DOUBLE, "Vertical displacement inside the core; defaults to 7.");
            b.add("damage", TYPE_FLOAT, "Explosion damage within six blocks; defaults to 4.");
            b.add("orbit_radius", TYPE_DOUBLE, "Optional caster orbit around its own anchor. Zero disables orbiting.");
            b.add("orbit_degrees_per_tick", TYPE_DOUBLE, "Caster orbit angular speed; defaults to 72 degrees per tick.");
            b.add("linger_ticks", SettingType.intRange(0, 24_000), "Keep the vortex and its effects after use; zero removes it immediately.");
            b.add("visual_power", TYPE_IDENTIFIER, "Power granted only to this activation's visual anchor.");
            b.add("field", SettingType.simple("object"), "Optional levitation, excluded_entity_tag, action_interval, action_radius, target_actions, marker and self_anchor (use an existing armor-stand carrier instead of spawning another). Defaults preserve the original vortex behaviour.");
        }
    }
}

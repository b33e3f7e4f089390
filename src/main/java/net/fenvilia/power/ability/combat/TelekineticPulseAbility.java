/*
 * Performs a one-shot telekinetic effect on the first tick, on the server only. It takes either a
 * living entity hit by the look ray or, with around_caster, a field centered on the caster, and
 * radius widens this to nearby living entities. Each target receives the mode's effect: a stasis
 * effect, a disarm transfer, or a push or pull impulse. After that, each target may take damage
 * attributed to the caster and then runs the configured actions in its own context.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class TelekineticPulseAbility extends Ability {

    /**
     * mode is the only required field; decoding caps range at 128, radius at 32, speed at 16,
     * damage at 1000, duration at 1200 ticks and stasis_level at 1..3.
     */
    public static final MapCodec<TelekineticPulseAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("mode").forGetter(ability -> ability.mode),
            Codec.doubleRange(0D, 128D).optionalFieldOf("range", 25D).forGetter(ability -> ability.range),
            Codec.doubleRange(0D, 32D).optionalFieldOf("radius", 0D).forGetter(ability -> ability.radius),
            Codec.BOOL.optionalFieldOf("around_caster", false).forGetter(ability -> ability.area),
            Codec.doubleRange(0D, 16D).optionalFieldOf("speed", 1D).forGetter(ability -> ability.speed),
            Codec.floatRange(0F, 1000F).optionalFieldOf("damage", 0F).forGetter(ability -> ability.damage),
            Identifier.CODEC.optionalFieldOf("damage_type").forGetter(ability -> ability.damageType),
            Codec.intRange(1, 1200).optionalFieldOf("duration", 20).forGetter(ability -> ability.duration),
            Codec.intRange(1, 3).optionalFieldOf("stasis_level", 1).forGetter(ability -> ability.stasisLevel),
            Action.LIST_CODEC.optionalFieldOf("target_actions", List.of()).forGetter(ability -> ability.actions),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, TelekineticPulseAbility::new));
    private final String mode;
    private final double range, radius, speed;
    private final boolean area;
    private final float damage;
    private final int duration, stasisLevel;
    private final List<Action> actions;
    private final Optional<Identifier> damageType;

    public TelekineticPulseAbility(String mode, double range, double radius, boolean area, double speed, float damage,
                                   Optional<Identifier> damageType, int duration, int stasisLevel,
                                   List<Action> actions, AbilityProperties properties,
                                   AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        // Rejecting other names here means firstTick's string comparisons always meet one of these
        // four modes.
        if (!List.of("push", "pull", "stasis", "disarm").contains(mode)) throw new IllegalArgumentException("Unknown pulse mode " + mode);
        this.mode = mode;
        this.range = range;
        this.radius = radius;
        this.area = area;
        this.speed = speed;
        this.damage = damage;
        this.damageType = damageType;
        this.duration = duration;
        this.stasisLevel = stasisLevel;
        // List.copyOf keeps an unmodifiable copy, so later changes to the caller's list don't
        // reach the ability.
        this.actions = List.copyOf(actions);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.TELEKINETIC_PULSE.get();
    }

    public void firstTick(LivingEntity user, AbilityInstance<?> instance) {
        // Clients return at once; all selection and effects happen on the server.
        if (!(user.level() instanceof ServerLevel level)) return;
        LivingEntity aimed = null;
        // The aim ray uses the default alive-and-pickable filter; hitting a non-living entity
        // leaves aimed null.
        if (Targeting.hit(user, range) instanceof EntityHitResult entity && entity.getEntity() instanceof LivingEntity living)
            aimed = living;
        // Without around_caster an aimed living target is required, otherwise nothing happens.
        if (!area && aimed == null) return;
        LivingEntity center = area ? user : aimed;
        // With radius above zero, the query box is the center's bounding box inflated by radius,
        // so its corners reach farther than radius. It excludes the caster, dead entities and
        // armor stands, and keeps at most the first 128 results. With radius zero, only the aimed
        // entity is used, even with around_caster, and none if nothing was aimed.
        List<LivingEntity> targets = radius > 0D ? level.getEntitiesOfClass(LivingEntity.class, center.getBoundingBox().inflate(radius),
                candidate -> candidate != user && candidate.isAlive() && !(candidate instanceof ArmorStand)).stream().limit(128).toList()
                : aimed == null ? List.of() : List.of(aimed);
        for (LivingEntity victim : targets) {
            // Stasis level 1 maps to amplifier 0; the two false flags make the effect non-ambient
            // and hide its particles.
            if (mode.equals("stasis")) victim.addEffect(new MobEffectInstance(SerumEffects.STASIS, duration, stasisLevel - 1, false, false));
            else if (mode.equals("disarm")) DisarmAbility.transfer(user, victim, Optional.empty());
            else if (mode.equals("push") || mode.equals("pull")) {
                // Pull points from the victim's eyes toward the caster's eyes. Push points away
                // from the caster's position in area mode, or along the caster's look direction
                // otherwise, so an aimed group is pushed in one shared direction. The vector is
                // then normalized and scaled to speed.
                Vec3 direction = mode.equals("pull") ? user.getEyePosition().subtract(victim.getEyePosition())
                        : area ? victim.position().subtract(user.position()) : user.getLookAngle();
                DirectedMotionAbility.motion(victim, direction.normalize().scale(speed));
            }
            if (damage > 0F) {
                // A configured damage_type is looked up in the registry, and getOrThrow throws for
                // an unknown id. Without one, a player caster deals player-attack damage and any
                // other caster deals mob-attack damage.
                DamageSource source = damageType.map(id -> new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                                .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, id)), user))
                        .orElseGet(() -> user instanceof Player player ? user.damageSources().playerAttack(player) : user.damageSources().mobAttack(user));
                victim.hurtServer(level, source, damage);
            }
            // Actions run for every target after its mode effect and damage, with the victim as
            // the context entity.
            Action.runList(actions, DataContext.forEntity(victim));
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<TelekineticPulseAbility> {
        public MapCodec<TelekineticPulseAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, TelekineticPulseAbility> builder, HolderLookup.Provider registries) {
            builder.setDescription("Server-side aimed or radial push, pull, temporary stasis, or shared held-item disarm. One bounded query per activation, no idle scans. Excludes the caster and armor stands.");
            builder.add("damage_type", TYPE_STRING, "Optional exact damage-type ID; omitted retains vanilla melee damage.");
            builder.addOptional("stasis_level", TYPE_INT, "Displayed Stasis level I-III (1-3), not a zero-based amplifier.", 1);
            builder.add("mode", TYPE_STRING, "push, pull, stasis or disarm.");
            builder.addOptional("range", TYPE_DOUBLE, "Aimed acquisition distance.", 25);
            builder.addOptional("radius", TYPE_DOUBLE, "Group radius around the aimed target or caster; zero selects one target.", 0);
            builder.addOptional("around_caster", TYPE_BOOLEAN, "Use a radial field without requiring an aimed target.", false);
            builder.addOptional("speed", TYPE_DOUBLE, "Push/pull impulse magnitude.", 1);
            builder.addOptional("damage", TYPE_FLOAT, "Optional damage attributed to the caster.", 0);
            builder.addOptional("duration", TYPE_INT, "Stasis duration in ticks.", 20);
            builder.add("target_actions", TYPE_STRING, "Native actions run as each selected target.");
        }
    }
}

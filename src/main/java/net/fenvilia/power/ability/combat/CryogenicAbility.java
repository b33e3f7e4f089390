/*
 * Implements a server-side ice power whose behaviour is picked by a mode string, which the
 * constructor checks. firstTick sets up per-run state. For piercing and surf it stores a start
 * point and a level heading. For blizzard it starts a wave. When a projectile is configured, it
 * fires that projectile once, with a CryogenicImpactAction written into its hit actions. While the
 * ability is enabled, tick runs every interval ticks and sends each mode to movement, effect
 * removal, ray-cast targeting or terrain generation. lastTick drops the per-instance state that
 * the two maps share across ticks.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.CryogenicSpread;
import net.fenvilia.power.CryogenicWave;
import net.fenvilia.power.CryokinesisService;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.PowerRules;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ProjectileAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.EntityUtil;

public final class CryogenicAbility extends Ability {
    /**
     * Only mode is required; the others have ranges and defaults (size 2, range 30, freeze_ticks
     * 200, interval 1), while projectile and permanent stay Optional so an omitted value can be
     * told apart from an explicit one.
     */
    public static final MapCodec<CryogenicAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.fieldOf("mode").forGetter(a -> a.mode),
        Codec.intRange(1, 32).optionalFieldOf("size", 2).forGetter(a -> a.size),
        Codec.doubleRange(.1, 64).optionalFieldOf("range", 30D).forGetter(a -> a.range),
        Codec.intRange(1, 12000).optionalFieldOf("freeze_ticks", 200).forGetter(a -> a.freezeTicks),
        Codec.intRange(1, 200).optionalFieldOf("interval", 1).forGetter(a -> a.interval),
        ProjectileAbility.CODEC.codec().optionalFieldOf("projectile").forGetter(a -> a.projectile),
        Codec.BOOL.optionalFieldOf("permanent").forGetter(a -> a.permanence),
        propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, CryogenicAbility::new));
    private final String mode;
    private final int size;
    private final int freezeTicks;
    private final int interval;
    private final double range;
    private final Optional<ProjectileAbility> projectile;
    private final Optional<Boolean> permanence;

    public CryogenicAbility(String mode, int size, double range, int freeze, int interval, Optional<ProjectileAbility> projectile, Optional<Boolean> permanence,
                            AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energy) {
        super(properties, state, energy);
        // Any mode outside this list makes construction throw, so a mistyped mode in data fails at
        // decode time instead of silently doing nothing.
        if (!List.of("wall", "spikes", "piercing", "surf", "beam", "blizzard", "blast", "icicle", "thaw", "frozen", "break_free", "hoe").contains(mode)) {
            throw new IllegalArgumentException("Unknown cryogenic mode: " + mode);
        }
        this.mode = mode;
        this.size = size;
        this.range = range;
        this.freezeTicks = freeze;
        this.interval = interval;
        this.projectile = projectile;
        this.permanence = permanence;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.CRYOGENIC.get();
    }

    /**
     * An explicit "permanent" setting wins; otherwise the caster's Cryokinesis permanence
     * attachment is read as an Integer and counts as permanent only when it equals exactly 1.
     */
    private boolean permanent(LivingEntity entity) {
        return permanence.orElseGet(() -> ((Integer) PlayerAttachments.get(entity, "fenvilia:cryokinesis/permanence")) == 1);
    }

    /**
     * Both maps are keyed by ability instance so several casters or instances keep separate state;
     * weak keys let an instance that is discarded without lastTick drop out, and positions holds
     * the last surf position or current piercing point, directions the fixed piercing heading.
     */
    private final Map<AbilityInstance<?>, Vec3> positions = new WeakHashMap<>();
    private final Map<AbilityInstance<?>, Vec3> directions = new WeakHashMap<>();

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // All effects are server-side, so client copies never fill the maps.
        if (entity.level().isClientSide()) return;
        if (mode.equals("piercing") || mode.equals("surf")) {
            positions.put(instance, entity.position());
            // The vertical part is zeroed before normalizing so the piercing lane stays level even
            // when the caster looks up or down.
            directions.put(instance, new Vec3(entity.getLookAngle().x(), 0, entity.getLookAngle().z()).normalize());
        }
        // Blizzard does all its work here; permanence is resolved once at start.
        if (mode.equals("blizzard")) CryogenicWave.start(entity, size, permanent(entity), freezeTicks);
        if (projectile.isPresent()) {
            var source = projectile.get();
            // The hit actions are written into a copy, so source.entityData itself is never
            // modified between firings.
            var data = source.entityData.copy();
            // The caster's UUID and the current permanence are captured now, so the impact uses
            // the settings in force at firing; getOrThrow makes an encoding failure throw instead
            // of launching a projectile without actions.
            var friendly = Action.LIST_CODEC.encodeStart(entity.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                List.of(new CryogenicImpactAction(entity.getUUID().toString(), mode, size, permanent(entity), freezeTicks))).getOrThrow();
            data.put("entity_hit_actions", friendly);
            // Block hits get their own copy of the same action list rather than sharing one tag
            // between two keys.
            data.put("block_hit_actions", friendly.copy());
            // A new ProjectileAbility is built for each firing from the template plus the patched
            // data and this ability's properties, then ticked once with enabled set to true to
            // launch it.
            new ProjectileAbility(source.entityType, data, source.inaccuracy, source.velocity, source.swingingArm, source.ignorePlayerMovement, source.offset,
                getProperties(), getStateManager(), getEnergyBarUsages()).tick(entity, instance, true);
        }
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Projectile modes finish in firstTick; every other mode runs only on enabled-tick counts
        // that are multiples of interval, e.g. interval 5 runs on 5, 10, 15.
        if (!enabled || entity.level().isClientSide() || projectile.isPresent() || instance.getEnabledTicks() % interval != 0) return true;
        if (mode.equals("blizzard")) return true;
        if (mode.equals("surf")) {
            // Thrust is added only on even enabled ticks, 2.3 times the look vector.
            if (instance.getEnabledTicks() % 2 == 0) DirectedMotionAbility.motion(entity, entity.getLookAngle().scale(2.3));
            // Surf ice is laid along the segment from the previous position to the predicted next
            // one (current position plus velocity), so fast movement leaves no gaps; with no
            // stored point the segment starts where the caster is.
            Vec3 previous = positions.getOrDefault(instance, entity.position());
            CryokinesisService.surf(entity, previous, entity.position().add(entity.getDeltaMovement()), entity.getLookAngle(), permanent(entity));
            positions.put(instance, entity.position());
            // Resetting fall distance keeps a long surf from building up fall damage.
            entity.resetFallDistance();
            return true;
        }
        if (mode.equals("piercing")) {
            int age = instance.getEnabledTicks();
            // After 120 enabled ticks piercing stops producing anything while the ability stays
            // on.
            if (age > 120) return true;
            Vec3 lane = directions.getOrDefault(instance, new Vec3(entity.getLookAngle().x(), 0, entity.getLookAngle().z()).normalize());
            // For the first three ticks the point follows the caster; from tick 4 it moves one
            // block along the lane from the stored point each executed tick, e.g. stored (0,64,0)
            // with lane (1,0,0) gives (1,64,0).
            Vec3 at = age <= 3 ? entity.position() : positions.getOrDefault(instance, entity.position()).add(lane);
            BlockState below = entity.level().getBlockState(BlockPos.containing(at));
            // A solid, non-fluid block at the point lifts it one block, so the lane climbs terrain
            // at most one step per tick.
            if (!below.canBeReplaced() && below.getFluidState().isEmpty()) at = at.add(0, 1, 0);
            positions.put(instance, at);
            // Spikes are produced on ages 4, 7, 10, 13 and so on, and the age is passed on.
            if (age >= 4 && (age - 4) % 3 == 0) CryokinesisService.piercing(entity, at, lane, age, permanent(entity));
            return true;
        }
        if (mode.equals("thaw")) {
            // Thaw removes FROZEN only from entities that CryokinesisService treats as immune.
            if (CryokinesisService.immune(entity)) entity.removeEffect(SerumEffects.FROZEN);
            return true;
        }
        if (mode.equals("frozen")) {
            // A pyrokinesis heat of 250 or more is enough to melt free.
            boolean heat = ((Integer) PlayerAttachments.get(entity, "fenvilia:pyrokinesis/heat")) >= 250;
            // fire is null when the entity lacks the pyrokinesis power, so flame_coat is checked
            // only when it is present.
            PowerInstance fire = PowerUtil.getPowerHandler(entity).getPowerInstance(Identifier.parse("fenvilia:special_power/pyrokinesis"));
            if (CryokinesisService.immune(entity) || heat
                || (fire != null && AbilityLookup.get(fire, "flame_coat").isEnabled())) {
                entity.removeEffect(SerumEffects.FROZEN);
            } else {
                Vec3 motion = entity.getDeltaMovement();
                // Still frozen: horizontal motion is cancelled but vertical motion is kept, so a
                // frozen entity still falls.
                if (motion.x != 0 || motion.z != 0) DirectedMotionAbility.motion(entity, new Vec3(0, motion.y, 0));
            }
            return true;
        }
        if (mode.equals("break_free")) {
            if (!entity.hasEffect(SerumEffects.FROZEN)) return true;
            int stamina = (Integer) PlayerAttachments.get(entity, "fenvilia:stamina");
            // An attack damage of 20 or more frees the entity at no cost.
            boolean strength = entity.getAttributeValue(Attributes.ATTACK_DAMAGE) >= 20;
            // Without that strength, only a negative stamina blocks escape; stamina 0 still passes
            // and then has 20 spent.
            if (!strength && stamina < 0) return true;
            if (!strength) StaminaAccounting.spend(entity, 20);
            entity.removeEffect(SerumEffects.FROZEN);
            return true;
        }
        // The modes that reach this point aim either from the caster's position or from a ray hit.
        Vec3 look = entity.getLookAngle();
        Vec3 at = entity.position();
        if (mode.equals("beam") || mode.equals("spikes") || mode.equals("hoe")) {
            // Beam traces through fluids so it can hit water surfaces, while spikes and hoe ignore
            // fluids; a miss still carries the block at the ray's end, so at is never left unset.
            var hit = entity.level().clip(new ClipContext(entity.getEyePosition(), entity.getEyePosition().add(look.scale(range)),
                ClipContext.Block.COLLIDER, mode.equals("beam") ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, entity));
            at = Vec3.atCenterOf(hit.getBlockPos());
            if (mode.equals("beam")) {
                Vec3 eye = entity.getEyePosition();
                // A second trace looks for living, non-armor-stand, alive entities; a complete
                // miss ends the tick with no effect, an entity hit aims at its feet position, and
                // a block hit aims at the block centre.
                HitResult entityHit = EntityUtil.rayTraceWithEntities(entity, eye, eye.add(look.scale(range)), range,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, target -> target instanceof LivingEntity && !(target instanceof ArmorStand) && target.isAlive());
                if (entityHit.getType() == HitResult.Type.MISS) return true;
                if (entityHit instanceof EntityHitResult object) at = object.getEntity().position();
                else if (entityHit instanceof BlockHitResult block) at = Vec3.atCenterOf(block.getBlockPos());
            }
            if (mode.equals("beam") && entity.level() instanceof ServerLevel level) {
                int age = instance.getEnabledTicks();
                // The ice spread runs on every executed tick and gets the age, while the freeze,
                // particles and sound below fire only on every eighth enabled tick.
                CryogenicSpread.beam(level, entity, BlockPos.containing(at), age, permanent(entity));
                if (age % 8 == 0) {
                    CryokinesisService.freeze(level, entity, at, 1.5, freezeTicks);
                    CryokinesisService.particles(level, at, 3, 0, 0, 0, .1);
                    level.playSound(null, at.x, at.y, at.z, BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:frozen")),
                        SoundSource.PLAYERS, .2f, 1f);
                }
                return true;
            }
            if (mode.equals("hoe")) {
                BlockPos position = hit.getBlockPos();
                // Only blocks tagged as dirt are tilled, and only on a server level.
                if (entity.level().getBlockState(position).is(BlockTags.DIRT) && entity.level() instanceof ServerLevel level) {
                    var snapshot = BlockSnapshot.create(level.dimension(), level, position);
                    // Posting a place event lets protection handlers cancel the change before
                    // anything is written.
                    if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, level.getBlockState(position.below()), entity)).isCanceled()) return true;
                    // The ability-destruction game rule must be on; flag 3 updates neighbours and
                    // sends the change to clients.
                    if (level.getGameRules().get(PowerRules.ABILITY_DESTRUCTION.get())) {
                        level.setBlock(position, Blocks.FARMLAND.defaultBlockState(), 3);
                    }
                }
                return true;
            }
        }
        // Wall ice is placed three blocks ahead along the level look direction.
        if (mode.equals("wall") || mode.equals("piercing")) at = at.add(new Vec3(look.x(), 0, look.z()).normalize().scale(mode.equals("piercing") ? 3 + Math.min(range, instance.getEnabledTicks()) : 3));
        if (mode.equals("surf")) {
            at = at.add(0, -1, 0);
            DirectedMotionAbility.motion(entity, look.scale(2.3));
            entity.resetFallDistance();
        }
        // The remaining modes place their shape at the chosen point, with mode choosing the shape.
        CryokinesisService.generate(entity, at, look, mode, size, permanent(entity), freezeTicks);
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Clearing both maps means a later run of the same instance starts again from firstTick's
        // values.
        positions.remove(instance);
        directions.remove(instance);
    }

    /**
     * Serializer that supplies CODEC and documents each setting with its default.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<CryogenicAbility> {
        @Override public MapCodec<CryogenicAbility> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, CryogenicAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Server-authoritative ice generation, freezing and thawing. Preserves protected blocks and never loads chunks. Optional native projectile snapshots shooter and permanence at firing.");
            builder.add("mode", TYPE_STRING, "wall, spikes, piercing, surf, beam, blizzard, blast, thaw, frozen, break_free or hoe.");
            builder.addOptional("size", TYPE_INT, "Shape radius in blocks (1-32).", 2);
            builder.addOptional("range", TYPE_DOUBLE, "Ray distance.", 30);
            builder.addOptional("freeze_ticks", TYPE_INT, "Frozen duration.", 200);
            builder.addOptional("interval", TYPE_INT, "Execution interval in ticks.", 1);
            builder.addOptional("projectile", SettingType.simple("Native Projectile Object"), "Optional native ProjectileAbility definition.");
            builder.addOptional("permanent", TYPE_BOOLEAN, "Override ice permanence. Omitted follows the Cryokinesis preference; false always restores original blocks after 60 seconds. Destruction-off always forces temporary ice.");
        }
    }
}

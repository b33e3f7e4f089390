/*
 * Pulls blocks of a configured tag out of the world where the user looks and turns each one into
 * resource credit that lands only when an invisible carrier reaches the user. On each enabled
 * server tick, tick ray-traces to a center and removes matching blocks in a cube around it. For
 * each removed block it spawns one marker armor stand and queues a Transit in the shared static
 * TRANSITS list. register hooks tickTransits to every server tick, which moves carriers toward
 * their owners, credits the attachment on arrival and puts the block back when a transit fails.
 * Capacity checks count stored and in-flight credit together, and arrival caps the attachment at
 * maximum.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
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

public final class BlockAbsorptionAbility extends Ability {
    /**
     * Out-of-range values fail decoding rather than being clamped; every field except block_tag,
     * attachment and transit_power has a default.
     */
    public static final MapCodec<BlockAbsorptionAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("block_tag").forGetter(a -> a.tag),
            Identifier.CODEC.fieldOf("attachment").forGetter(a -> a.attachment),
            Codec.doubleRange(.1, 128).optionalFieldOf("range", 50.0).forGetter(a -> a.range),
            Codec.intRange(0, 3).optionalFieldOf("radius", 1).forGetter(a -> a.radius),
            Codec.intRange(1, 10000).optionalFieldOf("amount", 8).forGetter(a -> a.amount),
            Codec.intRange(1, 1000000).optionalFieldOf("maximum", 1000).forGetter(a -> a.maximum),
            Identifier.CODEC.fieldOf("transit_power").forGetter(a -> a.transitPower),
            Codec.doubleRange(.01, 10).optionalFieldOf("transit_speed", .7).forGetter(a -> a.speed),
            Codec.intRange(1, 100).optionalFieldOf("transit_interval", 5).forGetter(a -> a.interval),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, BlockAbsorptionAbility::new));

    private final Identifier tag;
    private final Identifier attachment;
    private final Identifier transitPower;
    private final double range;
    private final double speed;
    private final int radius;
    private final int amount;
    private final int maximum;
    private final int interval;
    /**
     * One in-flight block. It copies the ability's settings so the static ticker needs no ability
     * instance, and holds the owner weakly so a queued transit does not keep the entity reachable.
     * expires is compared against the marker's own tickCount, not world time.
     */
    private record Transit(ArmorStand marker, WeakReference<LivingEntity> owner, BlockPos source, BlockState original,
                           Identifier attachment, int amount, int maximum, double speed, int interval, int expires) {}
    /**
     * Shared by all ability instances, owners and levels; emptied on server stop so entries do not
     * carry into a later server session in the same process.
     */
    private static final List<Transit> TRANSITS = new ArrayList<>();

    public BlockAbsorptionAbility(Identifier tag, Identifier attachment, double range, int radius, int amount,
                                  int maximum, Identifier transitPower, double speed, int interval,
                                  AbilityProperties properties, AbilityStateManager stateManager,
                                  List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.tag = tag;
        this.attachment = attachment;
        this.range = range;
        this.radius = radius;
        this.amount = amount;
        this.maximum = maximum;
        this.transitPower = transitPower;
        this.speed = speed;
        this.interval = interval;
    }

    public static void register() {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerTickEvent.Post event) -> tickTransits());
        bus.addListener((ServerStoppedEvent event) -> TRANSITS.clear());
        // A carrier read back from disk is a new entity object that no Transit refers to, so
        // nothing would move or remove it; it is discarded and its join cancelled instead.
        bus.addListener((EntityJoinLevelEvent event) -> {
            if (event.loadedFromDisk() && event.getEntity().entityTags().contains("fenvilia.resource_absorption_visual")) {
                event.getEntity().discard();
                event.setCanceled(true);
            }
        });
    }

    /**
     * Each entry is first checked for failure, then moved only on its interval, then credited once
     * close enough; a true result from the predicate drops the entry from the list.
     */
    public static void tickTransits() {
        TRANSITS.removeIf(t -> {
            var owner = t.owner.get();
            var marker = t.marker;
            // Failure covers a collected or dead owner, an owner in another dimension, a marker
            // removed by anything else, and a marker older than its lifetime.
            if (owner == null || !owner.isAlive() || owner.isRemoved()
                    || owner.level() != marker.level() || marker.isRemoved()
                    || marker.tickCount > t.expires) {
                // Transit failed: put the absorbed block back
                if (marker.level() instanceof ServerLevel level) {
                    // owner is null here when the weak reference was cleared; the state captured
                    // before destruction is what gets placed.
                    BlockDestruction.place(level, owner, t.source, t.original);
                }
                marker.discard();
                return true;
            }
            // Failure is checked every tick, but movement happens only on marker ticks that are
            // multiples of interval.
            if (marker.tickCount % t.interval != 0) return false;
            var delta = owner.position().subtract(marker.position());
            // The arrival radius is the larger of .8 and one step, so a carrier within one step
            // arrives instead of stepping past the owner: speed .7 gives .8, speed 2 gives 2.
            if (delta.length() <= Math.max(.8, t.speed)) {
                int stored = PlayerAttachments.get(owner, t.attachment.toString());
                // Negative stored values count as zero, and the sum is widened to long before
                // capping: stored 995, amount 8, maximum 1000 gives 1000.
                PlayerAttachments.set(owner, t.attachment.toString(),
                        (int) Math.min(t.maximum, (long) Math.max(0, stored) + t.amount));
                marker.discard();
                return true;
            }
            // Steps exactly speed blocks toward the owner's current position, so a moving owner is
            // followed.
            var next = marker.position().add(delta.normalize().scale(t.speed));
            marker.teleportTo(next.x, next.y, next.z);
            return false;
        });
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.BLOCK_ABSORPTION.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Nothing happens on the client or when block destruction is disabled for the level.
        if (!enabled) return true;
        if (!(entity.level() instanceof ServerLevel level) || !BlockDestruction.enabled(level)) return true;
        var eye = entity.getEyePosition();
        var end = eye.add(entity.getLookAngle().scale(range));
        // The clip stops at the first collision shape and ignores fluids; center defaults to that
        // hit block even when it is not tagged.
        var hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        var blockTag = TagKey.<Block>create(Registries.BLOCK, tag);
        BlockPos center = hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
        // The march covers up to the hit point, or the full range on a miss, in quarter-block
        // steps and takes the first tagged block on the line, which can be one without collision
        // that the clip passed through. A step into an unloaded chunk ends the march without
        // loading it.
        double limit = hit.getType() == HitResult.Type.BLOCK ? eye.distanceTo(hit.getLocation()) : range;
        for (double d = 0; d <= limit; d += .25) {
            var pos = BlockPos.containing(eye.add(entity.getLookAngle().scale(d)));
            if (!level.hasChunkAt(pos)) break;
            if (level.getBlockState(pos).is(blockTag)) {
                center = pos;
                break;
            }
        }
        if (center == null) return true;
        int stored = PlayerAttachments.get(entity, attachment.toString());
        // In-flight credit for this owner and attachment counts against capacity, including
        // transits started by other instances that use the same attachment.
        int reserved = TRANSITS.stream().filter(t -> t.owner.get() == entity && t.attachment.equals(attachment))
                .mapToInt(Transit::amount).sum();
        // Scans the (2·radius+1)³ cube, up to 343 positions at radius 3; betweenClosed reuses one
        // mutable position, which is why pos.immutable() is stored.
        for (var pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            // Checked before each block and in long to avoid int overflow: stored 990, reserved 0,
            // amount 8, maximum 1000 admits one block (998) and stops at the next (1006).
            if ((long) stored + reserved + amount > maximum) break;
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(blockTag)) continue;
            var marker = EntityType.ARMOR_STAND.create(level, EntitySpawnReason.TRIGGERED);
            if (marker == null) break;
            var data = new CompoundTag();
            data.putBoolean("Marker", true);
            // Sets the armor stand's Marker flag by loading a one-entry tag.
            marker.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
            // Bottom center of the block: atCenterOf adds .5 on each axis, and the -.5 brings y
            // back to the block's floor.
            marker.setPos(Vec3.atCenterOf(pos).add(0, -.5, 0));
            marker.setInvisible(true);
            marker.setNoGravity(true);
            marker.setInvulnerable(true);
            marker.noPhysics = true;
            marker.addTag("fenvilia.resource_absorption_visual");
            // The carrier is spawned before the block is removed, so a refused spawn leaves the
            // block untouched.
            if (!level.addFreshEntity(marker)) continue;
            // Captured before destruction so a failed transit can place it back.
            var original = level.getBlockState(pos);
            // A refused destruction discards the unused carrier and queues nothing.
            if (!BlockDestruction.destroy(level, entity, pos, Float.MAX_VALUE, new DestructionPolicy(false, false, 1, 0))) {
                marker.discard();
                continue;
            }
            GeneticPowers.setPower(marker, transitPower.toString(), true);
            // Lifetime in marker ticks is the steps needed times interval plus 40, never under
            // 300: distance 10, speed .7, interval 5 gives ceil(14.3) = 15 steps, 75 + 40 = 115,
            // raised to 300.
            int life = Math.max(300, (int) Math.ceil(marker.position().distanceTo(entity.position()) / speed) * interval + 40);
            TRANSITS.add(new Transit(marker, new WeakReference<>(entity), pos.immutable(), original, attachment, amount, maximum, speed, interval, life));
            // Keeps the capacity check current for later blocks in this same scan.
            reserved += amount;
        }
        return true;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<BlockAbsorptionAbility> {
        @Override
        public MapCodec<BlockAbsorptionAbility> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BlockAbsorptionAbility> builder,
                                     HolderLookup.Provider lookupProvider) {
            builder.setDescription("Absorb tagged blocks around a ray-traced point into a configured attachment. " +
                    "Each removed block travels to its actual owner with an invisible carrier using transit_power for " +
                    "native particles/rendering. Capacity includes in-flight credits, and credit arrives only on " +
                    "contact. Shared destruction permissions apply. Configure range, radius, amount, maximum, " +
                    "transit_speed and transit_interval.");
            builder.add("block_tag", SettingType.simple("identifier"), "Block tag eligible for absorption.");
            builder.add("attachment", SettingType.simple("identifier"), "Integer resource attachment receiving energy on arrival.");
            builder.add("transit_power", SettingType.simple("identifier"), "Palladium power providing the carrier's visual effects.");
            builder.addOptional("range", SettingType.doubleRange(.1, 128), "Maximum ray-trace distance. Unloaded chunks are never loaded.", 50);
            builder.addOptional("radius", SettingType.intRange(0, 3), "Search radius around the targeted block.", 1);
            builder.addOptional("amount", SettingType.intRange(1, 10000), "Resource gained for each absorbed block.", 8);
            builder.addOptional("maximum", SettingType.intRange(1, 1000000), "Resource capacity, including in-flight energy.", 1000);
            builder.addOptional("transit_speed", SettingType.doubleRange(.01, 10), "Carrier travel distance per movement step.", .7);
            builder.addOptional("transit_interval", SettingType.intRange(1, 100), "Ticks between carrier movement steps.", 5);
        }
    }
}

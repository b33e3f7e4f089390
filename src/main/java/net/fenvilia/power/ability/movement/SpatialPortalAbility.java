/*
 * Runs one of four configured portal operations: save the user's position into a numbered slot,
 * open a linked two-way portal pair to a saved slot, spawn a timed elemental portal, or close the
 * user's nearby elemental portals. Each portal is an invisible, gravity-free marker armor stand.
 * Static maps keyed by the marker UUID hold each marker's active, owner, closing and elemental
 * state, and the global tick listener registered in register() reads that state every tick. Open
 * pairs are kept per ability instance and move entities in tick(). Closing a marker starts a
 * 15-tick countdown before it is discarded, and tagged markers that are not listed as active are
 * refused when they join a level.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.ability.ai.MobCombatControllerAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.PlaySoundAction;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Saved-destination and temporary two-way entity portals backed by Minecraft markers. */
public final class SpatialPortalAbility extends Ability {
    /**
     * Saved portal target; when decoding, a missing yaw falls back to 0.
     */
    public record Destination(Identifier dimension, Vec3 position, float yaw) {
        public static final Codec<Destination> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("dimension").forGetter(Destination::dimension),
                Vec3.CODEC.fieldOf("position").forGetter(Destination::position),
                Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(Destination::yaw)).apply(i, Destination::new));
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    /**
     * Slot number as a string mapped to a Destination, starting from an empty immutable map,
     * serialized under "destinations" and copied on death so saved slots outlive respawn.
     */
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Destination>>> TARGETS =
            TYPES.register("spatial_warping/destinations", () -> AttachmentType.builder(Map::<String, Destination>of)
                    .serialize(Codec.unboundedMap(Codec.STRING, Destination.CODEC).fieldOf("destinations"))
                    .copyOnDeath()
                    .build());

    /**
     * One spawned portal; the marker is held only by UUID and looked up in its level whenever it
     * is needed.
     */
    private record Endpoint(ServerLevel level, Vec3 position, float yaw, UUID marker) {}
    private record Pair(Endpoint first, Endpoint second) {}
    /**
     * element is the zero-based effect index, and expires is compared against the marker's own
     * tickCount, so 600 means 600 ticks of marker life.
     */
    private record Elemental(Endpoint endpoint, int element, int expires, LivingEntity owner) {}
    /**
     * Markers that may exist; the join listener cancels any tagged marker missing from this set.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    /**
     * Marker UUID to remaining closing ticks, counted down by the tick listener until the marker
     * is discarded.
     */
    private static final Map<UUID, Integer> CLOSING = new HashMap<>();
    private static final Map<UUID, Elemental> ELEMENTALS = new HashMap<>();
    /**
     * Marker UUID to owner UUID, searched by closeOwned when an owner dies or logs out.
     */
    private static final Map<UUID, UUID> OWNERS = new HashMap<>();
    /**
     * Entity to the tickCount it must exceed before it can be transported again; weak keys let
     * dropped entities fall out.
     */
    private static final Map<Entity, Integer> COOLDOWN = new WeakHashMap<>();
    /**
     * Open pairs per ability instance, held per ability object rather than statically, with weak
     * keys.
     */
    private final Map<AbilityInstance<?>, Pair> pairs = new WeakHashMap<>();

    /**
     * range accepts only 0.1 to 64 and defaults to 8; operation is any string here and is checked
     * in the constructor.
     */
    public static final MapCodec<SpatialPortalAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("operation").forGetter(a -> a.operation),
            Codec.STRING.optionalFieldOf("selector", "portal_selector").forGetter(a -> a.selector),
            Codec.doubleRange(0.1, 64).optionalFieldOf("range", 8.0).forGetter(a -> a.range),
            Identifier.CODEC.optionalFieldOf("range_attachment").forGetter(a -> a.rangeAttachment),
            Action.LIST_CODEC.optionalFieldOf("success_actions", List.of()).forGetter(a -> a.actions),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, SpatialPortalAbility::new));
    private final String operation, selector;
    private final double range;
    private final Optional<Identifier> rangeAttachment;
    private final List<Action> actions;

    public SpatialPortalAbility(String operation, String selector, double range, Optional<Identifier> attachment, List<Action> actions,
                                AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        // An unknown operation throws here, so a bad config fails when it is built rather than
        // doing nothing at runtime.
        if (!Set.of("save", "open", "elemental", "close_elemental").contains(operation)) throw new IllegalArgumentException("Unknown portal operation");
        this.operation = operation;
        this.selector = selector;
        this.range = range;
        this.rangeAttachment = attachment;
        this.actions = List.copyOf(actions);
    }
    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.SPATIAL_PORTAL.get();
    }

    /**
     * Registers the attachment type on the given bus and hooks the command and game listeners onto
     * the NeoForge bus; call it once during setup.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        // Command form: spatialWarping <position> <dimension> <slot 1-3>, saving an arbitrary
        // point into a slot for a player who has the power.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("spatialWarping")
                .then(Commands.argument("position", Vec3Argument.vec3())
                        .then(Commands.argument("dimension", DimensionArgument.dimension())
                                .then(Commands.argument("slot", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> {
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            PowerInstance power = PowerUtil.getPowerHandler(player)
                                                    .getPowerInstance(Identifier.parse("fenvilia:special_power/spatial_warping"));
                                            // Returns 0 without saving when the player lacks the
                                            // power or its portal_dummy ability is locked.
                                            if (power == null || !power.getAbilities().get("portal_dummy").isUnlocked()) return 0;

                                            ServerLevel destination = DimensionArgument.getDimension(context, "dimension");
                                            Vec3 point = Vec3Argument.getVec3(context, "position");
                                            // The point must be inside the world border with minY
                                            // <= y < maxY, or the command returns 0.
                                            if (!destination.getWorldBorder().isWithinBounds(BlockPos.containing(point)) || point.y < destination.getMinY() || point.y >= destination.getMaxY()) return 0;
                                            // The stored yaw is the player's current facing, not
                                            // anything taken from the command.
                                            save(player, IntegerArgumentType.getInteger(context, "slot"), new Destination(destination.dimension().identifier(), point, player.getYRot()));
                                            return 1;
                                        }))))));

        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            // Only tagged markers whose UUID is not in ACTIVE are cancelled, which stops portals
            // reloaded from disk or left behind after a restart from reappearing.
            if (!event.getLevel().isClientSide() && event.getEntity().entityTags().contains("fenvilia.ephemeral_portal")
                    && !ACTIVE.contains(event.getEntity().getUUID())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            // Runs for every server-side armor stand; ones in none of the maps fall through all
            // checks.
            if (!(event.getEntity() instanceof ArmorStand marker) || !(marker.level() instanceof ServerLevel level)) return;
            UUID id = marker.getUUID();
            // Closing takes priority over opening. With 15 stored, the next 14 ticks write stages
            // 14 down to 1, and the 15th tick removes the entry and discards the marker.
            if (CLOSING.containsKey(id)) {
                int remaining = CLOSING.get(id) - 1;
                if (remaining <= 0) {
                    CLOSING.remove(id);
                    marker.discard();
                } else {
                    CLOSING.put(id, remaining);
                    PlayerAttachments.set(marker, "fenvilia:spatial_warping/portal_stage", remaining);
                }
            } else if (ACTIVE.contains(id)) {
                // While open, the stage climbs with the marker's age and holds at 15 from tick 15
                // on.
                PlayerAttachments.set(marker, "fenvilia:spatial_warping/portal_stage", Math.min(15, marker.tickCount));
            }
            Elemental elemental = ELEMENTALS.get(id);
            if (elemental != null) {
                // An elemental closes on expiry or owner death, and for a mob owner also when the
                // combat controller no longer allows it, it has no live target, or it carries the
                // genetic destabilizer effect.
                if (marker.tickCount >= elemental.expires || !elemental.owner.isAlive()
                        || elemental.owner instanceof Mob controlled && (!MobCombatControllerAbility.allowed(controlled)
                        || controlled.getTarget() == null || !controlled.getTarget().isAlive()
                        || controlled.hasEffect(SerumEffects.GENETIC_DESTABILIZER))) {
                    ELEMENTALS.remove(id);
                    close(elemental.endpoint);
                    // Returning skips the element effect on the tick the portal starts closing.
                    return;
                }
                // Effects run on even marker ticks only; element() applies further tick filters
                // for some elements.
                if (marker.tickCount % 2 == 0) element(level, marker, elemental);
            }
        });
        // Death and logout both close every marker owned by that entity.
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> closeOwned(event.getEntity()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> closeOwned(event.getEntity()));
        // Clears every static map when the server stops; the per-instance pairs map is not touched
        // here.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, stopped -> { ACTIVE.clear(); CLOSING.clear(); ELEMENTALS.clear(); COOLDOWN.clear(); OWNERS.clear(); });
    }

    private static void closeOwned(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        // Iterates over a copy of the keys because matching entries are removed from OWNERS inside
        // the loop.
        for (UUID id : List.copyOf(OWNERS.keySet())) if (owner.getUUID().equals(OWNERS.get(id))) {
            ACTIVE.remove(id);
            OWNERS.remove(id);
            ELEMENTALS.remove(id);
            // All levels are searched because a pair's second marker can sit in another dimension;
            // a marker that is not loaded is only removed from ACTIVE, so the join listener drops
            // it later.
            for (ServerLevel world : level.getServer().getAllLevels()) if (world.getEntity(id) instanceof ArmorStand marker) CLOSING.put(id, 15);
        }
    }

    /**
     * Copies the stored map, changes one slot, then stores an immutable copy so setData always
     * receives a new value instead of an edited one.
     */
    private static void save(LivingEntity user, int slot, Destination destination) {
        Map<String, Destination> destinations = new HashMap<>(user.getData(TARGETS));
        destinations.put(Integer.toString(slot), destination);
        user.setData(TARGETS, Map.copyOf(destinations));
        if (user instanceof ServerPlayer player) player.sendSystemMessage(Component.literal("Saved Portal Slot " + slot));
    }

    /**
     * Reads the active key of the mode-switch ability named by selector as a slot number; a
     * missing ability or a non-numeric key yields 1, while key "3" yields 3.
     */
    private int selected(AbilityInstance<?> instance) {
        AbilityInstance<?> ability = instance.getPowerInstance().getAbilities().get(selector);
        if (ability == null) return 1;
        try { return Integer.parseInt(ModeSwitchAbility.getActiveKey(ability)); } catch (NumberFormatException ignored) { return 1; }
    }

    @Override
    public void firstTick(LivingEntity user, AbilityInstance<?> instance) {
        if (!(user.level() instanceof ServerLevel level)) return;
        int slot = selected(instance);
        if (operation.equals("close_elemental")) {
            // Closes only this user's elementals that are in the same level and within 10 blocks,
            // since the squared distance is compared to 100.
            for (Elemental elemental : List.copyOf(ELEMENTALS.values())) if (elemental.owner == user
                    && elemental.endpoint.level == level && elemental.endpoint.position.distanceToSqr(user.position()) <= 100) {
                ELEMENTALS.remove(elemental.endpoint.marker);
                close(elemental.endpoint);
            }
            return;
        }
        if (operation.equals("save")) {
            save(user, slot, new Destination(level.dimension().identifier(), user.position(), user.getYRot()));
            return;
        }

        // The colour attachment is clamped to 1-10 and picks which portal render power, portal1 to
        // portal10, the marker gets.
        int color = Math.clamp((int) PlayerAttachments.get(user, "fenvilia:spatial_warping/color"), 1, 10);
        if (operation.equals("elemental")) {
            // A configured range attachment replaces the fixed range. The point lies that far
            // along the look direction from the eyes, one block lower; looking level from eye
            // height 65 with range 8 gives a point 8 blocks ahead at y 64.
            double distance = rangeAttachment.map(id -> (double) (int) PlayerAttachments.get(user, id.toString())).orElse(range);
            Vec3 point = user.getEyePosition().add(user.getLookAngle().scale(Math.clamp(distance, 0.1, 64))).add(0, -1, 0);
            Endpoint endpoint = spawn(level, point, user.getYRot(), color, user.getUUID());
            if (endpoint != null) {
                // element is slot minus 1, so slots 1 to 4 give water, lava, poison and vacuum.
                ELEMENTALS.put(endpoint.marker, new Elemental(endpoint, slot - 1, 600, user));
                // Success actions run only when the marker actually spawned.
                Action.runList(actions, DataContext.forAbility(user, instance));
            }
            return;
        }
        Destination target = user.getData(TARGETS).get(Integer.toString(slot));
        if (target == null) {
            if (user instanceof ServerPlayer p) p.sendSystemMessage(Component.literal("Save a destination for this portal slot first."));
            return;
        }
        // A saved dimension that no longer exists aborts without a message.
        ServerLevel destination = level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, target.dimension));
        if (destination == null) return;
        // The near portal sits 1.5 blocks ahead of the eyes and one block down, with its yaw
        // turned 180 degrees to face the user.
        Endpoint first = spawn(level, user.getEyePosition().add(user.getLookAngle().scale(1.5)).add(0,-1,0), user.getYRot()+180, color, user.getUUID());
        Endpoint second = spawn(destination, target.position, target.yaw, color, user.getUUID());
        // If either side fails, the one that did spawn is closed so no half-open pair is left
        // behind.
        if (first == null || second == null) { if (first != null) close(first); if (second != null) close(second); return; }
        pairs.put(instance, new Pair(first, second));
        Action.runList(actions, DataContext.forAbility(user, instance));
    }

    /**
     * Returns null when the point is outside the border, below minY, or lacks two blocks of room
     * under maxY, or when creating or adding the marker fails.
     */
    private static Endpoint spawn(ServerLevel level, Vec3 point, float yaw, int color, UUID owner) {
        if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(point)) || point.y < level.getMinY() || point.y + 2 > level.getMaxY()) return null;
        // Loads the chunk first so a destination far from any player can still receive the marker.
        level.getChunkAt(BlockPos.containing(point));
        ArmorStand marker = EntityType.ARMOR_STAND.create(level, EntitySpawnReason.TRIGGERED);
        if (marker == null) return null;
        CompoundTag data = new CompoundTag();
        data.putBoolean("Marker", true);
        // Loading a tag with Marker set to true makes the stand a marker stand before it is
        // placed.
        marker.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
        marker.setPos(point);
        marker.setYRot(yaw);
        marker.setYBodyRot(yaw);
        marker.setYHeadRot(yaw);
        marker.setInvisible(true);
        marker.setNoGravity(true);
        marker.setInvulnerable(true);
        marker.entityTags().add("fenvilia.ephemeral_portal");
        // ACTIVE must be filled before addFreshEntity, because the join listener cancels tagged
        // markers not already in it.
        ACTIVE.add(marker.getUUID());
        OWNERS.put(marker.getUUID(), owner);
        GeneticPowers.setPower(marker, "fenvilia:effect/special_power/spatial_warping/portal" + color, true);
        // If the level refuses the entity, the ACTIVE and OWNERS entries are rolled back so they
        // do not leak.
        if (!level.addFreshEntity(marker)) {
            ACTIVE.remove(marker.getUUID());
            OWNERS.remove(marker.getUUID());
            return null;
        }
        Action.runList(List.of(new PlaySoundAction(Identifier.parse("fenvilia:portal_open"), 3, 1)), DataContext.forEntity(marker));
        return new Endpoint(level, point, yaw, marker.getUUID());
    }

    @Override
    public boolean tick(LivingEntity user, AbilityInstance<?> instance, boolean enabled) {
        // Transport runs on the server only; the method always returns true.
        if (!enabled || user.level().isClientSide()) return true;
        Pair pair = pairs.get(instance);
        // Both directions are checked every tick, and the cooldown set on arrival stops an entity
        // from bouncing straight back.
        if (pair != null) { transport(pair.first, pair.second); transport(pair.second, pair.first); }
        return true;
    }

    private static void transport(Endpoint source, Endpoint target) {
        // The pickup box is 1.6 blocks wide and 2.5 tall, starting at the portal's base.
        AABB area = new AABB(source.position.add(-0.8,0,-0.8), source.position.add(0.8,2.5,0.8));
        // Portal markers and passengers are skipped.
        for (Entity entity : source.level.getEntities((Entity)null, area, e -> !e.entityTags().contains("fenvilia.ephemeral_portal") && !e.isPassenger())) {
            // Skips entities whose stored cooldown tick is still ahead of their current tickCount.
            if (COOLDOWN.getOrDefault(entity, 0) > entity.tickCount) continue;
            // Arrival is 1.5 blocks in front of the target portal's facing; a target at (10, 64,
            // 10) with yaw 0 faces +Z, so arrival is (10, 64, 11.5).
            Vec3 destination = target.position.add(Vec3.directionFromRotation(0, target.yaw).scale(1.5));
            // Living entities must pass TeleportAbility.valid at the destination; other entities
            // are not checked.
            if (entity instanceof LivingEntity living && !TeleportAbility.valid(living, target.level, destination)) continue;
            Vec3 velocity = entity.getDeltaMovement();
            // The yaw becomes the target portal's and the pitch is kept; the stored velocity is
            // restored afterwards so momentum carries through.
            if (entity.teleportTo(target.level, destination.x, destination.y, destination.z, Set.of(), target.yaw, entity.getXRot(), true)) {
                entity.resetFallDistance();
                entity.setDeltaMovement(velocity);
                // After a successful move the entity must wait 10 of its own ticks before it can
                // be transported again.
                COOLDOWN.put(entity, entity.tickCount + 10);
            }
        }
    }
    /**
     * Always drops the ACTIVE and OWNERS entries, but starts the 15-tick countdown only when the
     * marker is loaded in its level.
     */
    private static void close(Endpoint endpoint) { ACTIVE.remove(endpoint.marker); OWNERS.remove(endpoint.marker); if (endpoint.level.getEntity(endpoint.marker) instanceof ArmorStand marker) CLOSING.put(marker.getUUID(), 15); }
    /**
     * Ending the ability closes both ends of this instance's pair, if it has one.
     */
    @Override public void lastTick(LivingEntity user, AbilityInstance<?> instance) { Pair pair = pairs.remove(instance); if (pair != null) { close(pair.first); close(pair.second); } }

    private static void element(ServerLevel level, ArmorStand marker, Elemental entry) {
        // Water and lava place blocks only when block destruction is enabled and the marker's
        // tickCount is a multiple of 20, which is once per second.
        if (entry.element < 2) {
            if (!BlockDestruction.enabled(level)) return;
            if (marker.tickCount % 20 != 0) return;
            for (int y = 0; y < 2; y++) {
                BlockPos pos = marker.blockPosition().above(y);
                // Player owners must be allowed to interact at each of the two positions, the
                // marker's block and the one above it.
                if (entry.owner instanceof Player owner && !level.mayInteract(owner, pos)) continue;
                BlockState state = level.getBlockState(pos);
                if ((state.isAir() || state.canBeReplaced() || entry.element == 1 && state.is(Blocks.WATER))) {
                    // Water fills air or replaceable blocks; lava turns water into obsidian and
                    // fills air or replaceable blocks with lava.
                    Block block = entry.element == 0 ? Blocks.WATER : state.is(Blocks.WATER) ? Blocks.OBSIDIAN : Blocks.LAVA;
                    level.setBlockAndUpdate(pos, block.defaultBlockState());
                }
            }
        } else if (entry.element == 2) {
            // Poison applies level II Poison for 100 ticks to living entities within 7 blocks of
            // the marker's box, refreshed on each even tick.
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, marker.getBoundingBox().inflate(7), e -> e != marker))
                living.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1, false, false));
            // Particles are spawned through a silenced server command at the marker's position;
            // since this runs only on even ticks, it fires every sixth tick.
            if (marker.tickCount % 6 == 0) level.getServer().getCommands().performPrefixedCommand(level.getServer().createCommandSourceStack()
                    .withLevel(level).withPosition(marker.position()).withSuppressedOutput(), "particle fenvilia:mesh_green_smoke ~ ~1 ~ 2 1 2 0.04 12 force");
        } else {
            level.sendParticles(ParticleTypes.CLOUD, marker.getX(), marker.getY()+1, marker.getZ(), 3, 0, 0, 0, 0.1);
            // Vacuum pulls every non-portal entity within 10 blocks toward a point one block above
            // the marker.
            for (Entity target : level.getEntities((Entity)null, marker.getBoundingBox().inflate(10), e -> e != marker && !e.entityTags().contains("fenvilia.ephemeral_portal"))) {
                Vec3 pull = marker.position().add(0,1,0).subtract(target.getBoundingBox().getCenter());
                // Entities within 0.2 blocks of the pull point are left alone, since lengthSqr
                // below 0.04 means they are already there.
                if (pull.lengthSqr() < 0.04) continue;
                // Keeps 80% of the current velocity and adds 0.45 toward the point. From rest the
                // first step is 0.45, and repeated steps would approach 2.25, so the cap at 1.4
                // takes over.
                Vec3 velocity = target.getDeltaMovement().scale(0.8).add(pull.normalize().scale(0.45));
                if (velocity.length() > 1.4) velocity = velocity.normalize().scale(1.4);
                DirectedMotionAbility.motion(target, velocity);
            }
        }
    }

    /**
     * Exposes the ability codec and documents each configuration field for the Palladium
     * documentation builder.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<SpatialPortalAbility> {
        @Override public MapCodec<SpatialPortalAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, SpatialPortalAbility> builder, HolderLookup.Provider provider) {
            builder.add("operation", SettingType.simple("String"), "Operation to perform; see the ability description for supported operations.");
            builder.addOptional("selector", SettingType.simple("String"), "Mode-switch ability selecting the operation target or slot.");
            builder.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            builder.addOptional("range_attachment", SettingType.simple("String"), "Data attachment storing the selected range in blocks.");
            builder.addOptional("success_actions", SettingType.simple("List"), "Actions executed only after the operation succeeds.");
            builder.setDescription("Saved portal destinations and native two-way transport. operation save/open uses selector mode 1-3; elemental uses mode 1-4 for water/lava/poison/vacuum and lasts 600 ticks. Markers use native Palladium render powers and clean up after close/reload. success_actions only run after a successful operation.");
        }
    }
}

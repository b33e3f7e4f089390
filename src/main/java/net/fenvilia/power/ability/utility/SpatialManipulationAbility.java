/*
 * Drives four configured spatial techniques for server players: substitution swaps two chosen
 * regions, excision stores an aimed block, and attraction and repulsion move a chosen entity or
 * block toward a second point. Each ability instance's selections, press flags, chunk lease and
 * running force live in a State kept in the static STATES map. A State is created on the first
 * selected tick and closed either by lastTick or by the listeners that register installs on the
 * NeoForge event bus. tick reads two linked abilities as inputs, turns them into press edges and
 * dispatches on mode. Stamina is checked before each operation and charged only after it succeeds.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.combat.Targeting;
import net.fenvilia.power.spacetime.ChunkRetention;
import net.fenvilia.power.spacetime.SpatialOperations;
import net.fenvilia.power.spacetime.StoredBlocks;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class SpatialManipulationAbility extends Ability {
    /**
     * Only mode and radius_attachment are required. An omitted progression_attachment becomes an
     * empty string, the input ability keys default to space_technique_use and
     * space_technique_secondary, and an absent immune_power leaves no target immune.
     */
    public static final MapCodec<SpatialManipulationAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.fieldOf("mode").forGetter(a -> a.mode), Codec.STRING.fieldOf("radius_attachment").forGetter(a -> a.radiusAttachment), Codec.STRING.optionalFieldOf("progression_attachment", "").forGetter(a -> a.progression), Codec.STRING.optionalFieldOf("use_ability", "space_technique_use").forGetter(a -> a.use), Codec.STRING.optionalFieldOf("secondary_ability", "space_technique_secondary").forGetter(a -> a.secondary), Identifier.CODEC.optionalFieldOf("immune_power").forGetter(a -> a.immunePower), propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, SpatialManipulationAbility::new));
    private final String mode, radiusAttachment, progression, use, secondary;
    private final Optional<Identifier> immunePower;
    /**
     * Keyed by identity, so each AbilityInstance object gets its own State even if two instances
     * compare equal; the map is static, shared by every configured ability, and touched by tick,
     * lastTick and the server event listeners.
     */
    private static final Map<AbilityInstance<?>, State> STATES = new IdentityHashMap<>();

    /**
     * Per-instance working data. The owner is held only weakly so a State left in the map does not
     * pin the player object, and level is fixed at creation; the tick listener discards the State
     * once the owner is in another level.
     */
    private static final class State {
        final WeakReference<ServerPlayer> owner;
        final ServerLevel level;
        BlockPos pointA, pointB, forceBlock;
        UUID entity;
        Vec3 anchor;
        boolean selectB, pressed, secondaryPressed;
        SpatialOperations.Force force;
        ChunkRetention.Lease pending;
        /**
         * lastEffect starts at Long.MIN_VALUE so the first comparison with the game time never
         * matches and the first effect runs.
         */
        long timeout, lastEffect = Long.MIN_VALUE;
        int paidTicks, cost, pendingRadius;
        /**
         * -1 matches no clamped radius, so the first selected tick always announces the radius.
         */
        int reportedRadius = -1;
        /**
         * Copies taken when an exchange is requested, so re-aiming while chunks load does not
         * alter the exchange in flight.
         */
        BlockPos pendingA, pendingB;

        State(ServerPlayer owner) {
            this.owner = new WeakReference<>(owner);
            this.level = owner.level();
        }

        /**
         * Releases the chunk lease and ends any running force, nulling each so a second call does
         * nothing; selections and flags are kept, which lastTick relies on to preserve
         * substitution targets.
         */
        void close() {
            if (pending != null) {
                pending.close();
                pending = null;
            }
            if (force != null) {
                force.close();
                force = null;
            }
        }
    }

    public SpatialManipulationAbility(String mode, String radiusAttachment, String progression, String use, String secondary, Optional<Identifier> immunePower, AbilityProperties properties, AbilityStateManager states, List<EnergyBarUsage> costs) {
        super(properties, states, costs);
        // Rejecting unknown modes here lets the rest of the class treat every mode other than
        // substitution and excision as a force mode, with repulsion only deciding the boolean flag
        // passed to Force.
        if (!Set.of("substitution", "excision", "attraction", "repulsion").contains(mode))
            throw new IllegalArgumentException("Unknown spatial mode");
        this.mode = mode;
        this.radiusAttachment = radiusAttachment;
        this.progression = progression;
        this.use = use;
        this.secondary = secondary;
        this.immunePower = immunePower;
    }

    /**
     * The tick listener closes and drops entries of that server whose owner is gone, removed,
     * dead, in another level, under the genetic destabilizer effect, or whose power no longer
     * contains this ability instance. On logout, entries whose owner has that UUID are dropped; on
     * server stop, every entry of the stopping server.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            for (Iterator<Map.Entry<AbilityInstance<?>, State>> it = STATES.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                var s = entry.getValue();
                // Entries belonging to another running server are left to that server's own tick.
                if (s.level.getServer() != e.getServer()) continue;
                var owner = s.owner.get();
                // The power is looked up again by id on the owner, so a power removed or replaced
                // since the State was made is detected.
                PowerInstance current = owner == null ? null : PowerUtil.getPowerHandler(owner).getPowerInstance(entry.getKey().getPowerInstance().getPowerId());
                if (owner == null || owner.isRemoved() || !owner.isAlive() || owner.level() != s.level || owner.hasEffect(SerumEffects.GENETIC_DESTABILIZER) || current == null || !current.getAbilities().containsValue(entry.getKey())) {
                    // Closing before removing releases the chunk lease and stops the force;
                    // removing through the iterator keeps the loop valid.
                    s.close();
                    it.remove();
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> STATES.entrySet().removeIf(entry -> {
            var o = entry.getValue().owner.get();
            if (o != null && o.getUUID().equals(e.getEntity().getUUID())) {
                entry.getValue().close();
                return true;
            }
            return false;
        }));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> STATES.entrySet().removeIf(entry -> {
            if (entry.getValue().level.getServer() == e.getServer()) {
                entry.getValue().close();
                return true;
            }
            return false;
        }));
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.SPATIAL_MANIPULATION.get();
    }

    /**
     * True when the power owning this instance has an ability under key and that ability is
     * enabled; a missing key reads as not pressed.
     */
    private boolean input(AbilityInstance<?> instance, String key) {
        var linked = instance.getPowerInstance().getAbilities().get(key);
        return linked != null && linked.isEnabled();
    }

    private int radius(ServerPlayer player) {
        // The attachment value is cast to int and clamped to 0..12 for substitution and 0..2
        // otherwise; the lower cap keeps force's cost table index in range, e.g. a stored 7
        // becomes 2 and costs 15.
        return Math.clamp((int) PlayerAttachments.get(player, radiusAttachment), 0, mode.equals("substitution") ? 12 : 2);
    }

    private boolean enough(ServerPlayer player, int stamina) {
        // Only compares against the fenvilia:stamina attachment and deducts nothing, so callers
        // pair it with charge after the operation succeeds.
        return (int) PlayerAttachments.get(player, "fenvilia:stamina") >= stamina;
    }

    private void charge(ServerPlayer player, int stamina) {
        // Passes the progression attachment name along, which is empty when not configured.
        StaminaAccounting.spend(player, stamina, progression);
    }

    private static void message(ServerPlayer player, String text) {
        // Colour follows the wording: texts containing cancelled, blocked, cannot or overlap are
        // red, those starting with "Select " gold, the rest blue. So "Selected areas overlap" is
        // red, "Select target A again" gold, and "Selecting target B" blue, as it lacks the space
        // after Select.
        player.sendOverlayMessage(Component.literal(text).withStyle(text.contains("cancelled") || text.contains("blocked") || text.contains("cannot") || text.contains("overlap") ? ChatFormatting.RED : text.startsWith("Select ") ? ChatFormatting.GOLD : ChatFormatting.BLUE));
    }

    private static void sound(ServerPlayer player, String id, float volume) {
        // Passing null as the player excludes nobody, so the caster hears the sound too.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(id)), SoundSource.PLAYERS, volume, 1.0F);
    }

    private boolean immune(Entity entity) {
        // Only living entities can be immune, and only when immune_power is configured and the
        // entity currently has that power.
        return entity instanceof LivingEntity living && immunePower.map(id -> PowerUtil.getPowerHandler(living).getPowerInstance(id) != null).orElse(false);
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean selected) {
        // Unselected ticks, client entities and non-players return true without touching any
        // State.
        if (!selected || !(entity instanceof ServerPlayer player)) return true;
        var state = STATES.computeIfAbsent(instance, i -> new State(player));
        boolean use = input(instance, this.use), secondary = input(instance, this.secondary);
        // Excision has no radius, so it never reports; other modes announce each change of the
        // clamped value once, compared against the last reported one.
        if (!mode.equals("excision") && state.reportedRadius != radius(player)) {
            state.reportedRadius = radius(player);
            message(player, mode.equals("substitution") ? (state.reportedRadius == 0 ? "Selection: single block" : "Radius: " + state.reportedRadius) : (state.reportedRadius == 0 ? "Next block selection: single block" : "Next block selection radius: " + state.reportedRadius));
        }
        // A press counts only on the tick an input goes from disabled to enabled; storing the
        // current values afterwards makes a held input fire once.
        boolean use_pressed = use && !state.pressed, secondary_pressed = secondary && !state.secondaryPressed;
        state.pressed = use;
        state.secondaryPressed = secondary;
        if (mode.equals("substitution")) substitute(player, state, use_pressed, secondary_pressed);
        else if (mode.equals("excision")) {
            // Excision acts while use is held rather than on a press, at most once per game tick,
            // and needs 2 stamina up front; the 2 is charged only when StoredBlocks.take returns a
            // value for the block aimed at within 30 blocks.
            if (use && enough(player, 2) && state.lastEffect != player.level().getGameTime()) {
                state.lastEffect = player.level().getGameTime();
                if (Targeting.hit(player, 30) instanceof BlockHitResult target && target.getType() == HitResult.Type.BLOCK && StoredBlocks.take(player.level(), player, List.of(target.getBlockPos()), 300, Float.MAX_VALUE).isPresent())
                    charge(player, 2);
            }
        } else force(player, state, use, use_pressed);
        return true;
    }

    /**
     * Use presses manage selection; a secondary press with both targets set requests the chunks
     * around both spheres, and later ticks wait for that lease to become ready, then perform the
     * swap once and release it.
     */
    private void substitute(ServerPlayer player, State state, boolean use, boolean secondary) {
        if (use) {
            // A new use press abandons an exchange still waiting for chunks, without charge.
            if (state.pending != null) {
                state.pending.close();
                state.pending = null;
            }
            // Crouching switches which target the next uncrouched press sets, without changing
            // either point.
            if (player.isCrouching()) {
                state.selectB = !state.selectB;
                message(player, state.selectB ? "Selecting target B" : "Selecting target A");
            } else {
                var point = BlockPos.containing(Targeting.loadedPoint(player));
                if (state.selectB) state.pointB = point;
                else state.pointA = point;
                message(player, state.selectB ? "Target B selected" : "Target A selected");
            }
        }
        // Cost grows by 5 per block of radius: radius 0 costs 10, radius 12 costs 70.
        int radius = radius(player), cost = 10 + 5 * radius;
        if (secondary && state.pending == null) {
            if (state.pointA == null || state.pointB == null) {
                message(player, "Select targets A and B first");
                return;
            }
            // distSqr <= (2r)^2 means the two spheres touch or overlap; with r = 3, centres 6
            // blocks apart give 36 <= 36 and are refused, while r = 0 refuses only the same block.
            if (state.pointA.distSqr(state.pointB) <= 4 * radius * radius) {
                message(player, "Selected areas overlap");
                return;
            }
            // A shortfall returns silently; stamina is charged only after a successful swap.
            if (!enough(player, cost)) return;
            HashSet<ChunkPos> chunks = new HashSet<>(SpatialOperations.chunks(state.pointA, radius));
            chunks.addAll(SpatialOperations.chunks(state.pointB, radius));
            // Both regions' chunks go into one request so the swap waits for all of them; the set
            // collapses chunks shared by A and B.
            state.pending = ChunkRetention.request(player.level(), chunks);
            // The five-second limit is wall-clock time from System.nanoTime, not game ticks.
            state.timeout = System.nanoTime() + 5_000_000_000L;
            state.pendingA = state.pointA;
            state.pendingB = state.pointB;
            state.pendingRadius = radius;
        }
        if (state.pending != null) {
            // Cost comes from the radius saved at request time, not the current attachment, so
            // changing the radius mid-wait does not change the price.
            radius = state.pendingRadius;
            cost = 10 + 5 * radius;
            // Cancels if stamina falls below the cost while waiting or the deadline has passed.
            if (!enough(player, cost) || System.nanoTime() > state.timeout) {
                state.pending.close();
                state.pending = null;
                message(player, "Exchange cancelled; no stamina spent");
                return;
            }
            if (state.pending.ready()) {
                try {
                    // Stamina is charged only when exchange reports success; the finally block
                    // releases the lease in every case, including a thrown exception.
                    if (SpatialOperations.exchange(player, state.pendingA, state.pendingB, radius, state.pending)) {
                        charge(player, cost);
                        sound(player, "fenvilia:force_push", 0.25F);
                    } else message(player, "Exchange blocked; no stamina spent");
                } finally {
                    state.pending.close();
                    state.pending = null;
                }
            }
        }
    }

    /**
     * The first click with nothing selected picks target A; the second picks destination B, pays
     * the first charge and starts a Force. After that, holding use drives it once per game tick
     * with a repeat payment every 20 held ticks, releasing pauses it, and a lack of stamina or an
     * inactive force closes it.
     */
    private void force(ServerPlayer player, State state, boolean held, boolean clicked) {
        if (clicked && state.force == null) {
            // Aims up to 50 blocks, ignoring removed entities and armor stands.
            var hit = Targeting.hit(player, 50, e -> e.isRemoved() == false && !(e instanceof ArmorStand));
            // With no target A yet, this click selects it: a non-immune entity by UUID, otherwise
            // the aimed block's immutable position; a miss selects nothing and says nothing.
            if (state.entity == null && state.forceBlock == null) {
                if (hit instanceof EntityHitResult entity) {
                    if (immune(entity.getEntity())) {
                        message(player, "Target is unaffected");
                        return;
                    }
                    state.entity = entity.getEntity().getUUID();
                } else if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK)
                    state.forceBlock = block.getBlockPos().immutable();
                else return;
                message(player, "Target A selected");
                return;
            }
            // The entity is looked up by UUID in the player's current level, so it may be gone; a
            // block target uses its centre.
            var moved = state.entity == null ? null : player.level().getEntity(state.entity);
            var origin = moved != null ? moved.position() : state.forceBlock == null ? null : state.forceBlock.getCenter();
            if (origin == null) {
                // Only the entity needs clearing: when it could not be found, forceBlock is
                // already null, so the next click starts over at target A.
                state.entity = null;
                message(player, "Select target A again");
                return;
            }
            // A miss aims at the point 50 blocks along the look direction; otherwise the hit point
            // is B.
            var destination = hit.getType() == HitResult.Type.MISS ? player.getEyePosition().add(player.getLookAngle().scale(50)) : hit.getLocation();
            // 10000 is 100 squared, so A and B may be at most 100 blocks apart.
            if (origin == null || origin.distanceToSqr(destination) > 10000) {
                message(player, "Targets must be within 100 blocks");
                return;
            }
            // An entity is moved alone at radius 0 for cost 5; a block uses the current clamped
            // radius as the index, e.g. radius 2 costs 15. The same cost is charged again for each
            // further 20 held ticks.
            int radius = moved == null ? radius(player) : 0, cost = new int[]{5, 10, 15}[radius];
            if (!enough(player, cost)) return;
            state.anchor = destination;
            // Targets are cleared right after the Force takes them, so a failed start also
            // requires selecting target A again.
            state.force = new SpatialOperations.Force(player, moved, state.forceBlock, destination, radius, mode.equals("repulsion"), this::immune);
            state.entity = null;
            state.forceBlock = null;
            if (!state.force.begin()) {
                state.force.close();
                state.force = null;
                message(player, "Target cannot be moved");
            } else {
                charge(player, cost);
                // The first payment covers 20 held ticks before the next charge.
                state.paidTicks = 20;
                state.cost = cost;
                message(player, "Target B selected");
            }
        }
        if (state.force == null) return;
        // An inactive force is closed together with any lease the State holds.
        if (!state.force.active()) {
            state.close();
            return;
        }
        // Releasing use pauses without charging, and paidTicks does not count down while paused.
        if (!held) {
            state.force.pause();
            return;
        }
        // Prevents acting twice in one game tick.
        if (state.lastEffect == player.level().getGameTime()) return;
        state.lastEffect = player.level().getGameTime();
        // The check uses the value before decrement: starting at 20 it passes 20..1 without
        // charging, charges on the 21st held tick, then resets to 19 so the next charge lands 20
        // held ticks later.
        if (state.paidTicks-- <= 0) {
            // If the next period cannot be paid the force ends at once, with no message.
            if (!enough(player, state.cost)) {
                state.close();
                return;
            }
            charge(player, state.cost);
            state.paidTicks = 19;
        }
        state.force.tick();
        if (player.level().getGameTime() % 20 == 0) sound(player, "fenvilia:telekinesis", 0.15F);
    }

    /**
     * Releases the lease and force and resets both press flags, so a still-held input counts as a
     * new press next time. Substitution keeps its State so targets A and B survive; the other
     * modes drop theirs, forgetting any half-made selection.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        var state = STATES.get(instance);
        if (state != null) {
            state.close();
            state.pressed = false;
            state.secondaryPressed = false;
            if (!mode.equals("substitution")) STATES.remove(instance);
        }
    }

    /**
     * Supplies CODEC and the documented settings for this ability type.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<SpatialManipulationAbility> {
        public MapCodec<SpatialManipulationAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, SpatialManipulationAbility> b, HolderLookup.Provider p) {
            b.add("mode", SettingType.simple("String"), "Selects the operation or effect mode.");
            b.add("radius_attachment", SettingType.simple("String"), "Data attachment storing the technique radius in blocks.");
            b.addOptional("progression_attachment", SettingType.simple("String"), "Data attachment receiving successful ability progression.");
            b.addOptional("use_ability", SettingType.simple("String"), "Ability used as the primary technique input.");
            b.addOptional("secondary_ability", SettingType.simple("String"), "Ability used as the secondary technique input.");
            b.addOptional("immune_power", SettingType.simple("Identifier"), "Power whose users are immune to this technique.");
            b.setDescription("Shared spatial transactions: substitution marks/swaps spherical regions; excision escrows an aimed block for 300 ticks; attraction/repulsion share anchored motion and collision handling. radius_attachment, progression_attachment, use_ability and secondary_ability configure native JSON controls. immune_power excludes direct force targets, never substitution.");
        }
    }
}
